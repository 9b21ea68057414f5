/*
 * Mixin getters for two private fields of class_283: the RenderPipeline in field_56811 and the
 * String-keyed GpuBuffer map in field_60123.
 */
package org.melmevik.compose.minecraft.mixin.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;

import net.minecraft.class_283;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_283.class)
public interface PostPassAccessor {
    @Accessor("field_56811")
    RenderPipeline polycompose$getPipeline();

    @Accessor("field_60123")
    Map<String, GpuBuffer> polycompose$getCustomUniforms();
}
