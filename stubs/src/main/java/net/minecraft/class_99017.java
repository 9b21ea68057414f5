// Stand-in for Minecraft's option value (one setting of the options screen), for running the mod without the
// game. The callers reach it through class_315; the name is the stand-in's own.
package net.minecraft;

public class class_99017<T> {
    private final String key;
    private T value;

    public class_99017(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String key() { return key; }

    public T method_41753() { return value; }

    public void set(T value) { this.value = value; }
}
