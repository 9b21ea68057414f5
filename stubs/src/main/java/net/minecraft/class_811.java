// Stand-in for Minecraft's item display context (intermediary class_811), for running the mod without the game.
package net.minecraft;

public enum class_811 {
    /** Drawn in a GUI slot. */
    field_4317
}
