// Stand-in for blaze3d's RenderSystem (the device, projection, fog, lights, scissor and output overrides the
// game keeps for its draws), for running the mod without the game.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.class_10366;
import net.minecraft.class_11219;
import net.minecraft.class_99034;

public final class RenderSystem {
    private static GpuDevice device;
    private static class_99034 samplerCache;
    private static final Map<VertexFormat.class_5596, class_5590> SEQUENTIAL = new EnumMap<>(VertexFormat.class_5596.class);

    private static GpuBufferSlice projectionMatrix;
    private static class_10366 projectionType;
    private static final Deque<Object[]> savedProjections = new ArrayDeque<>();
    private static GpuBufferSlice shaderFog;
    private static GpuBufferSlice shaderLights;
    private static final class_11219 scissorStateForRenderTypeDraws = new class_11219();

    /** Where render-type draws go instead of the main target while set. */
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;

    private RenderSystem() {}

    /** Makes [gpuDevice] the device every caller gets; the client does this when it starts. */
    public static void initRenderer(GpuDevice gpuDevice) {
        // Unlike the game's RenderSystem, which builds its own OpenGL device from the window it is
        // given, this stub takes a device the caller has already built and closes any device it
        // held before.
        if (device != null) device.close();
        device = gpuDevice;
        samplerCache = new class_99034();
        SEQUENTIAL.clear();
    }

    public static GpuDevice getDevice() {
        if (device == null) throw new IllegalStateException("Can't getDevice() before it was initialized");
        return device;
    }

    public static GpuDevice tryGetDevice() { return device; }

    public static class_99034 getSamplerCache() {
        getDevice();
        return samplerCache;
    }

    public static class_5590 getSequentialBuffer(VertexFormat.class_5596 mode) {
        return SEQUENTIAL.computeIfAbsent(mode, class_5590::new);
    }

    public static void setProjectionMatrix(GpuBufferSlice matrix, class_10366 type) {
        projectionMatrix = matrix;
        projectionType = type;
    }

    public static GpuBufferSlice getProjectionMatrixBuffer() { return projectionMatrix; }

    public static class_10366 getProjectionType() { return projectionType; }

    public static void backupProjectionMatrix() {
        savedProjections.push(new Object[] {projectionMatrix, projectionType});
    }

    public static void restoreProjectionMatrix() {
        Object[] saved = savedProjections.pop();
        projectionMatrix = (GpuBufferSlice) saved[0];
        projectionType = (class_10366) saved[1];
    }

    public static GpuBufferSlice getShaderFog() { return shaderFog; }

    public static void setShaderFog(GpuBufferSlice fog) { shaderFog = fog; }

    public static GpuBufferSlice getShaderLights() { return shaderLights; }

    public static void setShaderLights(GpuBufferSlice lights) { shaderLights = lights; }

    public static class_11219 getScissorStateForRenderTypeDraws() { return scissorStateForRenderTypeDraws; }

    public static void enableScissorForRenderTypeDraws(int x, int y, int width, int height) {
        scissorStateForRenderTypeDraws.enable(x, y, width, height);
    }

    public static void disableScissorForRenderTypeDraws() { scissorStateForRenderTypeDraws.disable(); }

    /** Binds the projection, fog and lights this class keeps, where they are set. */
    public static void bindDefaultUniforms(RenderPass pass) {
        if (projectionMatrix != null) pass.setUniform("Projection", projectionMatrix);
        if (shaderFog != null) pass.setUniform("Fog", shaderFog);
        if (shaderLights != null) pass.setUniform("Lighting", shaderLights);
    }

    /**
     * The shared index buffer for a primitive mode (intermediary RenderSystem.class_5590): quads are drawn as two
     * triangles, so it holds 0 1 2 2 3 0, 4 5 6 6 7 4, ... and grows when a caller needs more indices.
     */
    public static final class class_5590 {
        private final VertexFormat.class_5596 mode;
        private GpuBuffer buffer;
        private VertexFormat.class_5595 type = VertexFormat.class_5595.field_99101;
        private int indexCount;

        class_5590(VertexFormat.class_5596 mode) { this.mode = mode; }

        /** The buffer, holding at least [indexCount] indices. */
        public GpuBuffer method_68274(int indexCount) {
            if (buffer == null || buffer.isClosed() || indexCount > this.indexCount) grow(indexCount);
            return buffer;
        }

        public VertexFormat.class_5595 method_31924() { return type; }

        private void grow(int needed) {
            int count = Math.max(needed, Math.max(this.indexCount * 2, mode.indexLength * 64));
            count = (count + mode.indexLength - 1) / mode.indexLength * mode.indexLength;
            int vertices = count / mode.indexLength * mode.primitiveLength;
            VertexFormat.class_5595 nextType = VertexFormat.class_5595.least(vertices);
            ByteBuffer data = ByteBuffer.allocate(count * nextType.bytes).order(ByteOrder.nativeOrder());
            for (int q = 0; q < count / mode.indexLength; q++) {
                int v = q * mode.primitiveLength;
                int[] quad = {v, v + 1, v + 2, v + 2, v + 3, v};
                for (int i : quad) {
                    if (nextType == VertexFormat.class_5595.field_99101) data.putShort((short) i);
                    else data.putInt(i);
                }
            }
            data.flip();
            if (buffer != null) buffer.close();
            buffer = getDevice().createBuffer(() -> "Auto Storage index buffer for " + mode,
                GpuBuffer.USAGE_INDEX | GpuBuffer.USAGE_COPY_DST, data);
            type = nextType;
            indexCount = count;
        }
    }
}
