// Stand-in for Controlify's on-screen keyboard (shown over a screen, typing into an input target), for running
// the mod without the game. The keyboard sits where its positioner says and draws over the parent; closing it
// returns to the parent.
package dev.isxander.controlify.screenop.keyboard;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_8030;

public class KeyboardOverlayScreen extends class_437 {
    private final class_437 parent;
    private final KeyboardLayoutWithId layout;
    private final InputTarget target;
    private final KeyboardPositioner positioner;
    private class_8030 keyboardArea;

    public KeyboardOverlayScreen(class_437 parent, KeyboardLayoutWithId layout, InputTarget target, KeyboardPositioner positioner) {
        super(class_2561.method_43471("controlify.keyboard"));
        this.parent = parent;
        this.layout = layout;
        this.target = target;
        this.positioner = positioner;
    }

    @Override
    protected void method_25426() { keyboardArea = positioner.positionKeyboard(field_22789, field_22790); }

    public class_8030 keyboardArea() { return keyboardArea; }

    public KeyboardLayoutWithId layout() { return layout; }

    public class_437 parent() { return parent; }

    /** Types [ch] into the target (a key press of the keyboard). */
    public boolean type(char ch) { return target.supportsCharInput() && target.acceptChar(ch, 0); }

    /** Sends a key code to the target (enter, backspace, ...). */
    public boolean key(int keycode) { return target.supportsKeyCodeInput() && target.acceptKeyCode(keycode, 0, 0); }

    /** Moves the target's cursor by [amount] characters. */
    public boolean moveCursor(int amount) { return target.supportsCursorMovement() && target.moveCursor(amount); }

    /** Draws the screen it covers first, then itself (the stand-in keyboard draws nothing of its own). */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float tickDelta) {
        if (parent != null) parent.method_25394(ctx, mouseX, mouseY, tickDelta);
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25419() { class_310.method_1551().method_1507(parent); }

    /** Where the keyboard goes on a screen of [width] x [height] GUI pixels. */
    @FunctionalInterface
    public interface KeyboardPositioner {
        class_8030 positionKeyboard(int width, int height);
    }
}
