// Stand-in for Controlify's on-screen keyboard target (where typed keys go), for running the mod without the game.
package dev.isxander.controlify.screenop.keyboard;

public interface InputTarget {
    boolean supportsCharInput();

    boolean acceptChar(char ch, int modifiers);

    boolean supportsKeyCodeInput();

    boolean acceptKeyCode(int keycode, int scancode, int modifiers);

    boolean supportsCursorMovement();

    boolean moveCursor(int amount);
}
