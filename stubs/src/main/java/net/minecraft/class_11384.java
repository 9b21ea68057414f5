// Stand-in for Minecraft's screen area of a GUI render state (what the state covers, for layering), for running
// the mod without the game (intermediary class_11384).
package net.minecraft;

public interface class_11384 {
    /** The area covered in GUI pixels, or null when it covers nothing. */
    class_8030 comp_4274();
}
