// Stand-in for Minecraft's texture target (a render target made at a given size), for running the mod without
// the game (intermediary class_6367).
package net.minecraft;

public class class_6367 extends class_276 {
    public class_6367(String label, int width, int height, boolean useDepth) {
        super(label, useDepth);
        resize(width, height);
    }
}
