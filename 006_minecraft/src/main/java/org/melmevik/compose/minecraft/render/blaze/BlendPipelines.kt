/*
 * Builds and caches GUI textured render pipelines that share one fragment shader and differ only
 * in blend function, one per blend mode and alpha convention. The method of builds each pipeline
 * lazily into a slot array. The methods owns and premultiplied answer by scanning that array for
 * the same pipeline object.
 */
package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.pipeline.BlendFunction
import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.platform.DestFactor
import com.mojang.blaze3d.platform.SourceFactor
import net.minecraft.class_2960
import org.melmevik.compose.minecraft.mixin.render.RenderPipelinesAccessor

/** Image-blend pipelines for the supported blend modes: with and without premultiplied alpha. */
internal object BlendPipelines {
    private val snippet = RenderPipelinesAccessor.`polycompose$getGuiTexturedSnippet`()
    /**
     * Ten slots, for the five modes accepted by supports times two alpha variants.
     */
    private val built = arrayOfNulls<RenderPipeline>(10)

    fun supports(mode: Int): Boolean = mode in 0..4

    fun of(mode: Int, premultiplied: Boolean): RenderPipeline {
        // Mode 3 premultiplied lands in slot 7, and that number also ends the pipeline location.
        val i = mode * 2 + if (premultiplied) 1 else 0
        built[i]?.let { return it }
        // Premultiplied colour already carries its alpha, so the source is taken at full weight.
        val src = if (premultiplied) SourceFactor.ONE else SourceFactor.SRC_ALPHA
        val function = when (mode) {
            1 -> BlendFunction(src, DestFactor.ZERO, SourceFactor.ONE, DestFactor.ZERO)
            2 -> BlendFunction(SourceFactor.ZERO, DestFactor.ONE_MINUS_SRC_ALPHA, SourceFactor.ZERO, DestFactor.ONE_MINUS_SRC_ALPHA)
            3 -> BlendFunction(SourceFactor.ZERO, DestFactor.SRC_ALPHA, SourceFactor.ZERO, DestFactor.SRC_ALPHA)
            else -> BlendFunction(src, DestFactor.ONE, SourceFactor.ONE, DestFactor.ONE)
        }
        return RenderPipeline.builder(snippet)
            .withLocation("pipeline/polycompose_gui_blend_$i")
            .withFragmentShader(class_2960.method_60655("polycompose", "core/poly_blend_legacy"))
            .withBlend(function)
            .build().also { built[i] = it }
    }

    /**
     * Forces modes 1 through 4 in both variants to be built, eight pipelines in all.
     */
    val pipelines: List<RenderPipeline>
        get() = (1..4).flatMap { listOf(of(it, false), of(it, true)) }

    /**
     * Compares by identity, so only pipelines built here match.
     */
    fun owns(pipeline: RenderPipeline): Boolean = (0 until built.size).any { built[it] === pipeline }

    // Premultiplied variants sit at the odd indices.
    fun premultiplied(pipeline: RenderPipeline): Boolean = (1 until built.size step 2).any { built[it] === pipeline }
}
