// Stand-in for Minecraft's input constants (keys by type and code, and whether a key is held in the window),
// for running the mod without the game (intermediary class_3675).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_3675 {
    /** The unknown keyboard key (code -1). */
    public static final class_99036 field_16237 = class_99037.KEYSYM.method_1447(-1);

    private class_3675() {}

    /** Whether [key] is held in [window]. */
    public static boolean method_15987(class_1041 window, int key) { return window.isKeyDown(key); }

    /** A key of some type (intermediary name not in the parts; class_99036 is the stand-in's own). */
    public static final class class_99036 {
        private final class_99037 type;
        private final int value;
        private final String name;

        private class_99036(class_99037 type, int value) {
            this.type = type;
            this.value = value;
            this.name = "key." + type.prefix + "." + (value < 0 ? "unknown" : Integer.toString(value));
        }

        public class_99037 method_1442() { return type; }

        public int getValue() { return value; }

        /** The key's saved name, e.g. "key.keyboard.298". */
        public String method_1441() { return name; }

        @Override
        public String toString() { return name; }
    }

    /** A kind of key: keyboard key or mouse button (class_99037 is the stand-in's own name). */
    public enum class_99037 {
        KEYSYM("keyboard"),
        MOUSE("mouse");

        private final String prefix;
        private final Map<Integer, class_99036> keys = new ConcurrentHashMap<>();

        class_99037(String prefix) { this.prefix = prefix; }

        /** The key of this type with [value], made once. */
        public class_99036 method_1447(int value) { return keys.computeIfAbsent(value, v -> new class_99036(this, v)); }
    }
}
