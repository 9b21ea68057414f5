// Stand-in for Minecraft's data component type (a typed key of an item stack's components), for running the
// mod without the game. The callers reach it only through class_9334; the name is the stand-in's own.
package net.minecraft;

public final class class_99033<T> {
    private final String name;

    public class_99033(String name) { this.name = name; }

    public String name() { return name; }

    @Override
    public String toString() { return "DataComponentType[" + name + "]"; }
}
