// Stand-in for Minecraft's vertex consumer (receives vertices attribute by attribute), for running the mod
// without the game (intermediary class_4588).
package net.minecraft;

import org.joml.Matrix3x2fc;
import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector3f;

public interface class_4588 {
    /** Starts a vertex at [x], [y], [z]. */
    class_4588 method_22912(float x, float y, float z);

    /** Colour of the current vertex, ARGB. */
    class_4588 method_39415(int argb);

    /** Colour of the current vertex from 0..255 channels. */
    class_4588 method_1336(int red, int green, int blue, int alpha);

    /** Texture coordinates of the current vertex. */
    class_4588 method_22913(float u, float v);

    /** Overlay coordinates of the current vertex. */
    class_4588 method_60796(int u, int v);

    /** Lightmap coordinates of the current vertex. */
    class_4588 method_22921(int u, int v);

    /** Normal of the current vertex. */
    class_4588 method_22914(float x, float y, float z);

    /** Line width of the current vertex. */
    class_4588 method_75298(float width);

    /** Starts a vertex at [x], [y], [z] mapped by [pose]. */
    default class_4588 method_22918(Matrix4fc pose, float x, float y, float z) {
        Vector3f v = pose.transformPosition(x, y, z, new Vector3f());
        return method_22912(v.x(), v.y(), v.z());
    }

    /** Starts a GUI vertex at [x], [y] mapped by the 2D [pose] (z 0). */
    default class_4588 method_70815(Matrix3x2fc pose, float x, float y) {
        Vector2f v = pose.transformPosition(x, y, new Vector2f());
        return method_22912(v.x(), v.y(), 0.0f);
    }

    /** Lightmap coordinates from a packed light value (block light low 16 bits, sky light high 16 bits). */
    default class_4588 method_60803(int packedLight) {
        return method_22921(packedLight & 0xFFFF, packedLight >>> 16 & 0xFFFF);
    }
}
