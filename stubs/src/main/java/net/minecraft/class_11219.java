// Stand-in for Minecraft's scissor state (whether clipping is on, and its rectangle), for running the mod
// without the game (intermediary class_11219).
package net.minecraft;

public class class_11219 {
    private boolean enabled;
    private int x;
    private int y;
    private int width;
    private int height;

    public void enable(int x, int y, int width, int height) {
        this.enabled = true;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void disable() { enabled = false; }

    public boolean method_72091() { return enabled; }

    public int method_72092() { return x; }

    public int method_72093() { return y; }

    public int method_72094() { return width; }

    public int method_72095() { return height; }
}
