// Stand-in for blaze3d's GPU device (creates buffers, textures and encoders, compiles pipelines), for running the
// mod without the game.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

public interface GpuDevice extends AutoCloseable {
    CommandEncoder createCommandEncoder();

    GpuBuffer createBuffer(Supplier<String> label, int usage, long size);

    /** The size as an int, as some callers compute it. */
    default GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
        return createBuffer(label, usage, (long) size);
    }

    GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data);

    GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height,
                             int depthOrLayers, int mipLevels);

    GpuTextureView createTextureView(GpuTexture texture);

    GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels);

    CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline);

    int getMaxTextureSize();

    String getVendor();

    String getRenderer();

    String getBackendName();

    String getVersion();

    @Override
    void close();
}
