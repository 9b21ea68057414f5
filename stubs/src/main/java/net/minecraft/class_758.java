// Stand-in for Minecraft's fog renderer (the fog uniform block per fog mode), for running the mod without the
// game (intermediary class_758).
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;

public class class_758 implements AutoCloseable {
    private final Map<class_4596, GpuBuffer> buffers = new EnumMap<>(class_4596.class);

    /** The fog uniforms for [mode]: colour, then start and end distances (no fog: beyond any distance). */
    public GpuBufferSlice method_71109(class_4596 mode) {
        GpuBuffer buffer = buffers.get(mode);
        if (buffer == null || buffer.isClosed()) {
            ByteBuffer data = ByteBuffer.allocate(48).order(ByteOrder.nativeOrder());
            data.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f);
            data.putFloat(Float.MAX_VALUE).putFloat(Float.MAX_VALUE).putFloat(Float.MAX_VALUE).putFloat(Float.MAX_VALUE);
            data.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f).flip();
            buffer = RenderSystem.getDevice().createBuffer(() -> "Fog " + mode, GpuBuffer.USAGE_UNIFORM, data);
            buffers.put(mode, buffer);
        }
        return buffer.slice();
    }

    @Override
    public void close() {
        buffers.values().forEach(GpuBuffer::close);
        buffers.clear();
    }

    /** Fog modes (intermediary class_758.class_4596). */
    public enum class_4596 {
        /** No fog. */
        field_60101
    }
}
