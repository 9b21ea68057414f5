// Stand-in for Minecraft's camera render state (where the camera is and how it is turned), for running the mod
// without the game (intermediary class_12075).
package net.minecraft;

import org.joml.Quaternionf;

public class class_12075 {
    /** Camera position. */
    public class_243 field_63078 = class_243.field_1353;
    /** Position of the block the camera is in. */
    public class_243 field_63080 = class_243.field_1353;
    /** Camera orientation. */
    public Quaternionf field_63081 = new Quaternionf();
}
