// Stand-in for Minecraft's screen rectangle (x, y, width, height in GUI pixels), for running the mod without the
// game (intermediary class_8030).
package net.minecraft;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public final class class_8030 {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public class_8030(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int method_49620() { return x; }

    public int method_49618() { return y; }

    public int method_49621() { return x + width; }

    public int method_49619() { return y + height; }

    public int comp_1196() { return width; }

    public int comp_1197() { return height; }

    /** The overlap with [other], or null when they do not overlap. */
    public class_8030 method_49701(class_8030 other) {
        int l = Math.max(x, other.x);
        int t = Math.max(y, other.y);
        int r = Math.min(method_49621(), other.method_49621());
        int b = Math.min(method_49619(), other.method_49619());
        return l < r && t < b ? new class_8030(l, t, r - l, b - t) : null;
    }

    /** The smallest rectangle holding this one's corners mapped by [pose]. */
    public class_8030 method_71523(Matrix3x2fc pose) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        Vector2f v = new Vector2f();
        int[][] corners = {{x, y}, {method_49621(), y}, {x, method_49619()}, {method_49621(), method_49619()}};
        for (int[] c : corners) {
            pose.transformPosition(c[0], c[1], v);
            minX = Math.min(minX, v.x);
            minY = Math.min(minY, v.y);
            maxX = Math.max(maxX, v.x);
            maxY = Math.max(maxY, v.y);
        }
        int l = (int) Math.floor(minX);
        int t = (int) Math.floor(minY);
        return new class_8030(l, t, (int) Math.ceil(maxX) - l, (int) Math.ceil(maxY) - t);
    }

    public boolean overlaps(class_8030 o) {
        return x < o.method_49621() && o.x < method_49621() && y < o.method_49619() && o.y < method_49619();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_8030 r && r.x == x && r.y == y && r.width == width && r.height == height;
    }

    @Override
    public int hashCode() { return ((x * 31 + y) * 31 + width) * 31 + height; }

    /**
     * This text gives x, y and width x height, unlike the game's record, whose generated toString
     * names its position, width and height components.
     */
    @Override
    public String toString() { return "ScreenRectangle[" + x + ", " + y + ", " + width + "x" + height + "]"; }
}
