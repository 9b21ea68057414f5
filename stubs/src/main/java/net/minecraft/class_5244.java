// Stand-in for Minecraft's common components (intermediary class_5244), for running the mod without the game.
package net.minecraft;

public final class class_5244 {
    /** The empty text. */
    public static final class_2561 field_39003 = class_2561.method_43473();

    private class_5244() {}
}
