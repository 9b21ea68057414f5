// Stand-in for Minecraft's string splitter (measures text in a font), for running the mod without the game.
// The callers reach it through class_327.method_27527(); the name is the stand-in's own.
package net.minecraft;

public final class class_99027 {
    private final class_327 font;

    class_99027(class_327 font) { this.font = font; }

    /** Width of [text] (§ codes applied) in GUI pixels. */
    public float method_27482(String text) { return font.method_1727(text); }
}
