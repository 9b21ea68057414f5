// Stand-in for Minecraft's GUI text render state (a line of text to be laid out into glyphs), for running the
// mod without the game (intermediary class_11247).
package net.minecraft;

import org.joml.Matrix3x2f;

public final class class_11247 implements class_11384 {
    public final class_327 font;
    public final class_5481 text;
    public final Matrix3x2f pose;
    public final int x;
    public final int y;
    public final int color;
    public final int backgroundColor;
    public final boolean dropShadow;
    public final class_8030 scissor;
    private class_327.class_11465 prepared;
    private class_8030 bounds;

    public class_11247(class_327 font, class_5481 text, Matrix3x2f pose, int x, int y, int color, int backgroundColor,
                       boolean dropShadow, class_8030 scissor) {
        this.font = font;
        this.text = text;
        this.pose = pose;
        this.x = x;
        this.y = y;
        this.color = color;
        this.backgroundColor = backgroundColor;
        this.dropShadow = dropShadow;
        this.scissor = scissor;
    }

    /** The laid-out text, made once. */
    public class_327.class_11465 prepare() {
        if (prepared == null) {
            prepared = font.method_71795(text, x, y, color, dropShadow, false, backgroundColor);
            class_8030 local = prepared.method_71800();
            bounds = local == null ? null : local.method_71523(pose);
            if (bounds != null && scissor != null) bounds = scissor.method_49701(bounds);
        }
        return prepared;
    }

    @Override
    public class_8030 comp_4274() {
        prepare();
        return bounds;
    }
}
