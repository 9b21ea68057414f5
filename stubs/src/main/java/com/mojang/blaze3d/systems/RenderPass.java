// Stand-in for blaze3d's render pass (binds a pipeline, textures, uniforms and buffers, then draws), for running
// the mod without the game. The device's passes keep what is bound and drawn.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.class_12137;

public interface RenderPass extends AutoCloseable {
    void setPipeline(RenderPipeline pipeline);

    void bindTexture(String name, GpuTextureView texture, class_12137 sampler);

    void setUniform(String name, GpuBuffer buffer);

    void setUniform(String name, GpuBufferSlice slice);

    void enableScissor(int x, int y, int width, int height);

    void disableScissor();

    void setVertexBuffer(int slot, GpuBuffer buffer);

    void setIndexBuffer(GpuBuffer buffer, VertexFormat.class_5595 indexType);

    void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount);

    void draw(int firstVertex, int vertexCount);

    @Override
    void close();
}
