// Stand-in for Minecraft's GUI item render state (an item drawn in a 16x16 GUI cell), for running the mod
// without the game (intermediary class_11245).
package net.minecraft;

import org.joml.Matrix3x2f;

public final class class_11245 implements class_11384 {
    private final String name;
    private final Matrix3x2f pose;
    private final class_11540 itemStackRenderState;
    private final int x;
    private final int y;
    private final class_8030 scissor;
    private final class_8030 bounds;

    public class_11245(String name, Matrix3x2f pose, class_11540 itemStackRenderState, int x, int y, class_8030 scissor) {
        this.name = name;
        this.pose = pose;
        this.itemStackRenderState = itemStackRenderState;
        this.x = x;
        this.y = y;
        this.scissor = scissor;
        class_8030 cell = new class_8030(x, y, 16, 16).method_71523(pose);
        this.bounds = scissor != null ? scissor.method_49701(cell) : cell;
    }

    public String name() { return name; }

    public Matrix3x2f pose() { return pose; }

    public class_11540 itemStackRenderState() { return itemStackRenderState; }

    public int x() { return x; }

    public int y() { return y; }

    public class_8030 scissor() { return scissor; }

    @Override
    public class_8030 comp_4274() { return bounds; }
}
