// Stand-in for Minecraft's text colour (an RGB value a style carries), for running the mod without the game.
// The callers never name this class; the name is the stand-in's own.
package net.minecraft;

public record class_99032(int rgb) {
    public static class_99032 of(class_124 formatting) { return new class_99032(formatting.getColor()); }
}
