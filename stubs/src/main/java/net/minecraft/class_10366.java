// Stand-in for Minecraft's projection type (intermediary class_10366), for running the mod without the game.
package net.minecraft;

public enum class_10366 {
    /** Orthographic (2D) projection. */
    field_54954,
    /** Perspective projection; the intermediary name is not in the parts, field_99120 is the stand-in's own. */
    field_99120
}
