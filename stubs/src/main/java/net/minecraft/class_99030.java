// Stand-in for Minecraft's texture asset reference (the texture id a skin is drawn with), for running the mod
// without the game. The callers reach it through a skin's comp_1626; the name is the stand-in's own.
package net.minecraft;

public record class_99030(class_2960 comp_3627) {}
