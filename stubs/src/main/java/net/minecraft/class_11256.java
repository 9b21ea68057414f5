// Stand-in for Minecraft's picture-in-picture render state (something drawn offscreen and shown in a GUI
// rectangle), for running the mod without the game (intermediary class_11256).
package net.minecraft;

public interface class_11256 extends class_11384 {
    /** The rectangle it is shown in, in GUI pixels. */
    class_8030 area();
}
