// Stand-in for blaze3d's command encoder (render passes, clears, buffer and texture transfers), for running the
// mod without the game.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;
import net.minecraft.class_1011;

public interface CommandEncoder {
    RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor);

    RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor,
                                GpuTextureView depthTexture, OptionalDouble clearDepth);

    void clearColorTexture(GpuTexture texture, int argb);

    void clearColorAndDepthTextures(GpuTexture colorTexture, int argb, GpuTexture depthTexture, double depth);

    void clearColorAndDepthTextures(GpuTexture colorTexture, int argb, GpuTexture depthTexture, double depth,
                                    int x, int y, int width, int height);

    void clearDepthTexture(GpuTexture depthTexture, double depth);

    void writeToBuffer(GpuBufferSlice slice, ByteBuffer data);

    GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write);

    GpuBuffer.MappedView mapBuffer(GpuBufferSlice slice, boolean read, boolean write);

    void writeToTexture(GpuTexture texture, ByteBuffer pixels, class_1011.class_1012 format, int mipLevel, int depthOrLayer,
                        int x, int y, int width, int height);

    void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel);

    void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel,
                             int x, int y, int width, int height);

    void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
                              int sourceX, int sourceY, int width, int height);
}
