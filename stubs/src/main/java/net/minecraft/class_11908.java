// Stand-in for Minecraft's key input event (GLFW key, scan code, modifiers), for running the mod without the
// game (intermediary class_11908).
package net.minecraft;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) {}
