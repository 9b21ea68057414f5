// Stand-in for Minecraft's formatted text (text before it is laid out), for running the mod without the game
// (intermediary class_5348).
package net.minecraft;

public interface class_5348 {
    String getString();

    static class_5348 method_29430(String text) {
        return () -> text;
    }
}
