// Stand-in for Controlify's per-controller settings (the ones the callers read), for running the mod without
// the game.
package dev.isxander.controlify.controller;

public class ControllerSettings {
    public final Generic generic = new Generic();

    public static class Generic {
        public final Keyboard keyboard = new Keyboard();
        public final Guide guide = new Guide();
    }

    public static class Keyboard {
        /** Whether a text field gets the on-screen keyboard. */
        public boolean showOnScreenKeyboard = true;
    }

    public static class Guide {
        /** Whether screens show the button guide. */
        public boolean showScreenGuides = true;
    }
}
