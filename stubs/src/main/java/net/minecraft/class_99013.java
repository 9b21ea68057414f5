// Stand-in for Minecraft's client movement input (the keys the local player moves with), for running the mod
// without the game. The callers reach it through the local player; the name is the stand-in's own.
package net.minecraft;

public class class_99013 {
    /** The movement keys held now. */
    public class_10185 field_54155 = class_10185.EMPTY;

    /** Called every client tick; a subclass reads its inputs here. */
    public void tick() {}
}
