package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.pipeline.RenderPipeline
import net.minecraft.class_11231
import net.minecraft.class_8030
import org.joml.Matrix3x2f

// Compared by value: pipeline, texture setup, pose, scissor and lightmap.
internal data class MergeKey(
    val pipeline: RenderPipeline,
    val textureSetup: class_11231,
    val pose: Matrix3x2f,
    val scissor: class_8030?,
    val lightmap: Boolean,
)
