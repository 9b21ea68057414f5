// Stand-in for Minecraft's entity render state (what an entity looks like this frame, taken from the entity),
// for running the mod without the game. The callers reach it through the entity render dispatcher and cast it to
// class_10042; the name is the stand-in's own.
package net.minecraft;

public class class_99022 {
    /** Packed light. */
    public int field_61820;
    /** The name tag shown above the entity, or null. */
    public class_2561 field_53337;
    /** Bounding box width. */
    public float field_53329;
    /** Bounding box height. */
    public float field_53330;
}
