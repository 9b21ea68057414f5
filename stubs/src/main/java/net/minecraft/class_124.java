// Stand-in for Minecraft's chat formatting colours (intermediary class_124), for running the mod without the game.
package net.minecraft;

public enum class_124 {
    /** Yellow. */
    field_1054('e', 0xFFFF55),
    /** Green. */
    field_1060('a', 0x55FF55),
    /** Red. */
    field_1061('c', 0xFF5555),
    /** Gray. */
    field_1080('7', 0xAAAAAA);

    private final char code;
    private final int color;

    class_124(char code, int color) {
        this.code = code;
        this.color = color;
    }

    public char getCode() { return code; }

    /** RGB of the colour. */
    public int getColor() { return color; }
}
