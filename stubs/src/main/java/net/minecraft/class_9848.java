// Stand-in for Minecraft's ARGB colour helpers, for running the mod without the game (intermediary class_9848).
package net.minecraft;

public final class class_9848 {
    private class_9848() {}

    /** [argb] with its red, green and blue scaled by [scale]; alpha is kept. */
    public static int method_61321(int argb, float scale) {
        int a = argb >>> 24;
        int r = Math.round((argb >> 16 & 0xFF) * scale);
        int g = Math.round((argb >> 8 & 0xFF) * scale);
        int b = Math.round((argb & 0xFF) * scale);
        return a << 24 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }
}
