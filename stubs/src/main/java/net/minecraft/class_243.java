// Stand-in for Minecraft's 3D vector (intermediary class_243), for running the mod without the game.
package net.minecraft;

public record class_243(double x, double y, double z) {
    public static final class_243 field_1353 = new class_243(0, 0, 0);
}
