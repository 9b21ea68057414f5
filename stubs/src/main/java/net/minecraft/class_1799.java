// Stand-in for Minecraft's item stack (intermediary class_1799), for running the mod without the game: an item,
// a count and data components such as damage and the glint override.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class class_1799 {
    private final class_1792 item;
    private int count;
    private final Map<class_99033<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item) { this(item, 1); }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() { return item; }

    public int method_7947() { return count; }

    public void setCount(int count) { this.count = count; }

    public boolean method_7960() { return item == null || count <= 0; }

    public class_1799 method_7972() {
        class_1799 copy = new class_1799(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public <T> void method_57379(class_99033<T> type, T value) {
        if (value == null) components.remove(type);
        else components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(class_99033<T> type) { return (T) components.get(type); }

    /** Whether the glint shows: the override when set, otherwise the item's own look. */
    public boolean method_7958() {
        Boolean override = get(class_9334.field_49641);
        return override != null ? override : item != null && item.isFoil();
    }

    private int damage() {
        Integer damage = get(class_9334.DAMAGE);
        return damage == null ? 0 : damage;
    }

    /** Whether a damage bar shows: the item can be damaged and is. */
    public boolean method_31578() { return item != null && item.getMaxDamage() > 0 && damage() > 0; }

    /** Width of the damage bar, 0..13 GUI pixels, shrinking with damage. */
    public int method_31579() {
        int max = item.getMaxDamage();
        return Math.round(13.0f - damage() * 13.0f / max);
    }

    /** Colour of the damage bar, green at full health to red when nearly broken. */
    public int method_31580() {
        int max = item.getMaxDamage();
        float health = Math.max(0f, (max - (float) damage()) / max);
        return java.awt.Color.HSBtoRGB(health / 3.0f, 1.0f, 1.0f) & 0xFFFFFF;
    }

    /** Whether two stacks hold the same item with the same components (counts may differ). */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.item == b.item && a.components.equals(b.components);
    }

    @Override
    public String toString() { return count + " " + item; }

    @Override
    public int hashCode() { return Objects.hash(item, count, components); }
}
