// Stand-in for Minecraft's mouse button info (GLFW button, modifiers), for running the mod without the game
// (intermediary class_11910).
package net.minecraft;

public record class_11910(int comp_4801, int comp_4802) {}
