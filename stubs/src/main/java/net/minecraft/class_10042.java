// Stand-in for Minecraft's living entity render state (intermediary class_10042), for running the mod without
// the game.
package net.minecraft;

public class class_10042 extends class_99022 {
    /** Body yaw, degrees. */
    public float field_53446;
    /** Head yaw, degrees. */
    public float field_53447;
    /** Head pitch, degrees. */
    public float field_53448;
    /** Model scale. */
    public float field_53453 = 1f;
    /** The entity's texture. */
    public class_2960 texture;
}
