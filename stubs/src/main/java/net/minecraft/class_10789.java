// Stand-in for Minecraft's shader uniform type (intermediary class_10789), for running the mod without the game.
package net.minecraft;

public enum class_10789 {
    /** A uniform block backed by a buffer. */
    field_60031
}
