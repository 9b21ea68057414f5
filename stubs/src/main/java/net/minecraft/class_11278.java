// Stand-in for Minecraft's cached orthographic projection buffer (a uniform buffer holding the projection for
// a size, rebuilt when the size changes), for running the mod without the game (intermediary class_11278).
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Matrix4f;

public class class_11278 implements AutoCloseable {
    private final String label;
    private final float zNear;
    private final float zFar;
    private final boolean invertY;
    private GpuBuffer buffer;
    private float width = -1;
    private float height = -1;

    public class_11278(String label, float zNear, float zFar, boolean invertY) {
        this.label = label;
        this.zNear = zNear;
        this.zFar = zFar;
        this.invertY = invertY;
    }

    /** The projection of a [width] x [height] area (y down when inverted), as a uniform slice. */
    public GpuBufferSlice method_71092(float width, float height) {
        if (buffer == null || buffer.isClosed() || width != this.width || height != this.height) {
            Matrix4f matrix = new Matrix4f().setOrtho(0f, width, invertY ? height : 0f, invertY ? 0f : height, zNear, zFar);
            ByteBuffer data = ByteBuffer.allocate(64).order(ByteOrder.nativeOrder());
            for (float f : matrix.get(new float[16])) data.putFloat(f);
            data.flip();
            if (buffer != null) buffer.close();
            buffer = RenderSystem.getDevice().createBuffer(() -> label + " projection", GpuBuffer.USAGE_UNIFORM
                | GpuBuffer.USAGE_COPY_DST, data);
            this.width = width;
            this.height = height;
        }
        return buffer.slice();
    }

    @Override
    public void close() {
        if (buffer != null) buffer.close();
        buffer = null;
    }
}
