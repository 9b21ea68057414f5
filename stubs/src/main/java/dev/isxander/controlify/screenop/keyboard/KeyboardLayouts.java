// Stand-in for Controlify's keyboard layouts, for running the mod without the game.
package dev.isxander.controlify.screenop.keyboard;

import java.util.List;
import net.minecraft.class_2960;

public final class KeyboardLayouts {
    private static final KeyboardLayoutWithId SIMPLE = new KeyboardLayoutWithId(
        class_2960.method_60655("controlify", "keyboard/simple"),
        List.of("1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm"));

    private KeyboardLayouts() {}

    /** A plain letters-and-digits layout. */
    public static KeyboardLayoutWithId simple() { return SIMPLE; }
}
