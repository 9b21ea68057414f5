// Stand-in for Minecraft's key mapping (a named, rebindable key with a click count), for running the mod
// without the game (intermediary class_304). Presses reach it through the keyboard handler.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 implements Comparable<class_304> {
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int defaultKey;
    private final class_11900 category;
    private class_3675.class_99036 key;
    private boolean down;
    private int clickCount;

    public class_304(String name, int defaultKey, class_11900 category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
        this.key = class_3675.class_99037.KEYSYM.method_1447(defaultKey);
        ALL.add(this);
    }

    /** Every key mapping made so far. */
    public static List<class_304> all() { return ALL; }

    /** Clicks every mapping bound to keyboard key [keyCode]. */
    public static void click(int keyCode) {
        for (class_304 m : ALL) if (m.key.getValue() == keyCode) m.clickCount++;
    }

    /** Sets the held state of every mapping bound to keyboard key [keyCode]. */
    public static void set(int keyCode, boolean down) {
        for (class_304 m : ALL) if (m.key.getValue() == keyCode) m.down = down;
    }

    public String getName() { return name; }

    public class_11900 getCategory() { return category; }

    public int getDefaultKey() { return defaultKey; }

    public void setKey(class_3675.class_99036 key) { this.key = key; }

    public class_3675.class_99036 getKey() { return key; }

    /** The saved name of the bound key. */
    public String method_1428() { return key.method_1441(); }

    /** Takes one pending click; false when none is left. */
    public boolean method_1436() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return down; }

    public void setDown(boolean down) { this.down = down; }

    @Override
    public int compareTo(class_304 o) { return name.compareTo(o.name); }

    @Override
    public String toString() { return "KeyMapping[" + name + " -> " + key + "]"; }

    /** A key mapping category (intermediary class_304.class_11900). */
    public record class_11900(class_2960 id) {
        private static final List<class_11900> CATEGORIES = new CopyOnWriteArrayList<>();

        /** Registers the category [id]; the same id may not be registered twice. */
        public static class_11900 method_74698(class_2960 id) {
            for (class_11900 c : CATEGORIES) {
                if (c.id.equals(id)) throw new IllegalArgumentException("Category '" + id + "' is already registered.");
            }
            class_11900 category = new class_11900(id);
            CATEGORIES.add(category);
            return category;
        }
    }
}
