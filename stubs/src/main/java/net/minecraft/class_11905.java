// Stand-in for Minecraft's character input event (code point and modifiers), for running the mod without the
// game (intermediary class_11905).
package net.minecraft;

public record class_11905(int comp_4793, int comp_4794) {}
