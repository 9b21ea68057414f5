// Stand-in for Minecraft's formatted-character sink (receives each code point of a text with its style and
// index; returning false stops the walk), for running the mod without the game. The callers never name this
// type; the name is the stand-in's own.
package net.minecraft;

@FunctionalInterface
public interface class_99031 {
    boolean accept(int index, class_2583 style, int codePoint);
}
