/*
 * Helpers for a GUI renderer that draws into off-screen render targets and composites them back.
 * Text and items are drawn through the vanilla GUI path under a pose matrix and an optional
 * scissor. Text lines go through a fast path unless they need bidi analysis. renderGui points the
 * shared GuiTargetRedirect state at a render target for one render pass and then restores it.
 * compositeMesh then builds a quad that samples that target, flipping v when topDownTargets is
 * set. The shift helpers move recorded draw ops by integer offsets, and the last two helpers
 * supply samplers and upload texture data.
 */
package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.pipeline.RenderTarget
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import com.mojang.renderpearl.api.textures.FilterMode
import com.mojang.renderpearl.api.textures.GpuSampler
import com.mojang.renderpearl.api.textures.GpuTextureView
import java.nio.ByteBuffer
import kotlin.math.roundToInt
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.font.TextRenderable
import net.minecraft.client.gui.navigation.ScreenRectangle
import net.minecraft.client.gui.render.GuiRenderer
import net.minecraft.client.gui.render.TextureSetup
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.locale.Language
import net.minecraft.network.chat.FormattedText
import net.minecraft.network.chat.Style
import net.minecraft.util.FormattedCharSequence
import net.minecraft.util.StringDecomposer
import net.minecraft.world.item.ItemStack
import org.joml.Matrix3x2f
import org.melmevik.compose.minecraft.render.GuiTargetRedirect
import org.melmevik.compose.minecraft.render.gl.GlHost

private const val TEXT_PAD = 4

// With the Vulkan mod installed, render targets are stored top-down, so v must be flipped.
val topDownTargets = GlHost.isVulkanModInstalled()

private const val FULL_BRIGHT = 15728880 // 0x00F000F0

private const val TEXT_LIGHTMAP = false

private const val COALESCE_FRAMES = 15

private const val GUI_EPSILON = 1e-4f

private const val MIN_PROJECTED_W = 0.05f

internal val QUAD_ORDER = intArrayOf(0, 2, 6, 4)

/**
 * Text is drawn at the origin so that m alone positions it; the push/pop pair keeps m from
 * affecting later draws, and the scissor is opened before and closed after.
 */
internal fun vanillaText(
    g: GuiGraphicsExtractor,
    font: Font,
    seq: FormattedCharSequence,
    m: Matrix3x2f,
    c: Int,
    shadow: Boolean,
    scissor: ScreenRectangle?,
) {
    if (scissor != null) {
        g.enableScissor(scissor.left(), scissor.top(), scissor.right(), scissor.bottom())
    }
    g.pose().pushMatrix()
    g.pose().mul(m)
    g.text(font, seq, 0, 0, c, shadow)
    g.pose().popMatrix()
    if (scissor != null) {
        g.disableScissor()
    }
}

/**
 * Same as vanillaText, but the pose pop and scissor close sit in finally, so they still run when
 * item drawing throws.
 */
internal fun vanillaItem(
    g: GuiGraphicsExtractor,
    stack: ItemStack,
    m: Matrix3x2f,
    scissor: ScreenRectangle?,
) {
    if (scissor != null) {
        g.enableScissor(scissor.left(), scissor.top(), scissor.right(), scissor.bottom())
    }
    g.pose().pushMatrix()
    g.pose().mul(m)
    try {
        g.item(stack, 0, 0)
    } finally {
        g.pose().popMatrix()
        if (scissor != null) {
            g.disableScissor()
        }
    }
}

/**
 * Compares by identity against the two vanilla text pipelines, so only those exact instances
 * match.
 */
internal fun isTextPipeline(p: RenderPipeline): Boolean =
    p === RenderPipelines.GUI_TEXT || p === RenderPipelines.GUI_TEXT_GRAYSCALE

/**
 * Adapts a lambda to Font.GlyphVisitor; accept is crossinline because it runs inside the anonymous
 * object. Only acceptRenderable is overridden, so other visitor callbacks keep the interface
 * defaults.
 */
private inline fun visitRenderables(
    prepared: Font.PreparedText,
    crossinline accept: (TextRenderable) -> Unit,
) {
    val visitor =
        object : Font.GlyphVisitor {
            override fun acceptRenderable(renderable: TextRenderable) {
                accept(renderable)
            }
        }
    prepared.visit(visitor)
}

/**
 * Splitting on either '\n' or '\r' means "a\r\nb" yields ["a", "b"]. Text with no line breaks is
 * returned as a single-element list without scanning, and an empty string gives [""].
 */
internal fun textLines(text: String): List<String> =
    if ('\n' in text || '\r' in text) text.lines() else listOf(text)

// Characters that require the bidi analyzer: RTL ranges, presentation forms,
// directional marks/embeddings/isolates, and surrogates.
private fun needsBidi(c: Char): Boolean =
    c in '\u0590'..'\u08FF' ||
        c in '\uFB1D'..'\uFDFF' ||
        c in '\uFE70'..'\uFEFF' ||
        c.code == 0x200E ||
        c.code == 0x200F ||
        c in '\u202A'..'\u202E' || // LRE/RLE/PDF/LRO/RLO
        c in '\u2066'..'\u2069' || // LRI/RLI/FSI/PDI
        c.isSurrogate()

/**
 * Picks one of three paths. Literal "§cHi" stays verbatim, with the code kept as characters.
 * Non-literal "§cHi" in a left-to-right language has its format codes parsed into styles. Any line
 * containing, say, a Hebrew letter, or any line in a right-to-left language, goes through the
 * language's bidi reordering.
 */
internal fun visualOrder(line: String, literal: Boolean = false): FormattedCharSequence {
    // Literal text with '§' codes is passed through verbatim.
    if (literal && '§' in line) return FormattedCharSequence.forward(line, Style.EMPTY)

    val lang = Language.getInstance()
    if (!lang.isDefaultRightToLeft &&
        line.none { needsBidi(it) }
    ) {
        // iterateFormatted consumes the § codes and applies them as styles, while forward emits
        // every character unchanged with the empty style.
        val transformed = if (line.contains('§')) FormattedCharSequence { sink ->
            StringDecomposer.iterateFormatted(
                line, Style.EMPTY,
                sink
            )
        } else FormattedCharSequence.forward(line, Style.EMPTY)
        return transformed
    }
    return lang.getVisualOrder(FormattedText.of(line))
}

/**
 * Rounds to the nearest whole pixel, with halves going up: 2.5 becomes 3 and -2.5 becomes -2.
 */
internal fun snap(pixel: Float): Float = pixel.roundToInt().toFloat()

// Renders the GUI into the given target with the redirect state set, restoring the previous state afterwards.
internal fun renderGui(
    renderer: GuiRenderer,
    rt: RenderTarget,
    itemRenderSizePx: Int,
    scissor: GuiTargetRedirect.ScissorTransform?,
) {
    val prevT = GuiTargetRedirect.target
    val prevS = GuiTargetRedirect.scissorTransform
    val prevIs = GuiTargetRedirect.itemRenderSizePx
    GuiTargetRedirect.target = rt
    GuiTargetRedirect.scissorTransform = scissor
    GuiTargetRedirect.itemRenderSizePx = itemRenderSizePx
    // The previous values are restored in finally, in reverse order, so a throwing render does not
    // leave later GUI passes redirected. endFrame runs only after a successful render, once the
    // state is back.
    try {
        renderer.render()
    } finally {
        GuiTargetRedirect.itemRenderSizePx = prevIs
        GuiTargetRedirect.scissorTransform = prevS
        GuiTargetRedirect.target = prevT
    }
    renderer.endFrame()
}

// Builds a quad that composites the used (w x h) part of a render target; v is corrected for target orientation.
internal fun compositeMesh(
    view: GpuTextureView,
    rt: RenderTarget,
    pose: Matrix3x2f,
    x0: Float,
    y0: Float,
    x1: Float,
    y1: Float,
    w: Float,
    h: Float,
    color: Int,
    bounds: ScreenRectangle?,
    scissor: ScreenRectangle?,
    pipeline: RenderPipeline = RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,
): BlazeRenderer.Mesh {
    // The mesh samples only the used corner of the target. On a 256x256 target with w=100 and
    // h=64, u1=0.390625, v0=1 and v1=0.75; with top-down targets, v0=0 and v1=0.25.
    val u1 = w / rt.width.toFloat()
    val v0 = targetV(1f)
    val v1 = targetV(1f - h / rt.height.toFloat())
    // Each vertex is packed as x, y, u, v, in the order top-left, bottom-left, bottom-right,
    // top-right. The four colors are all the same value.
    val verts = floatArrayOf(x0, y0, 0f, v0, x0, y1, 0f, v1, x1, y1, u1, v1, x1, y0, u1, v0)
    val tex = TextureSetup.singleTexture(view, sampler(nearest = true))
    val colors = IntArray(4) { color }
    return BlazeRenderer.Mesh(
        pipeline,
        tex,
        pose,
        verts,
        colors,
        bounds,
        false,
        scissor,
    )
}

/**
 * Mirrors v only when targets are stored top-down; otherwise v is returned unchanged.
 */
internal fun targetV(v: Float): Float = if (topDownTargets) 1f - v else v

/**
 * Returns the smallest rectangle that covers both inputs. For example, (0,0,10,10) and (5,20,10,5)
 * give x0=0, y0=0, right 15 and bottom 25, so the result is (0,0,15,25).
 */
fun rectUnion(a: ScreenRectangle, b: ScreenRectangle): ScreenRectangle {
    val x0 = minOf(a.left(), b.left())
    val y0 = minOf(a.top(), b.top())
    return ScreenRectangle(
        x0, y0, maxOf(a.right(), b.right()) - x0,
        maxOf(a.bottom(), b.bottom()) - y0,
    )
}

/**
 * Walks the list by index and stops at the first element that matches.
 */
private inline fun <T> List<T>.anyIndexed(predicate: (T) -> Boolean): Boolean {
    for (i in indices) if (predicate(this[i])) return true
    return false
}

/**
 * Subtracts the offset from the origin and keeps the size, so a left edge of 30 with dx=10 moves
 * to 20.
 */
internal fun ScreenRectangle.shifted(dx: Int, dy: Int) =
    ScreenRectangle(left() - dx, top() - dy, width(), height())

// Ops that know how to shift themselves do so; anything else is drawn under a translate.
internal fun shiftOp(op: (GuiGraphicsExtractor) -> Unit, dx: Int, dy: Int): (GuiGraphicsExtractor) -> Unit =
    when (op) {
        is BlazeRenderer.MeshOp -> BlazeRenderer.MeshOp(op.mesh.shifted(dx, dy))
        is BlazeRenderer.BakedTextOp -> op.shifted(dx, dy)
        is BlazeRenderer.LiveTextOp -> op.shifted(dx, dy)
        is LayerOp -> op.moved(dx, dy)
        is LiveDraw -> op.shifted(dx, dy)
        is OutlineOp -> op.shifted(dx, dy)
        is ItemOp -> op.shifted(dx, dy)
        else -> ({ g -> shiftedDraw(g, dx, dy, op) })
    }

/**
 * Translates by +gx, +gy, the opposite sign convention to shiftedDraw; the pop in finally restores
 * the pose even if draw throws.
 */
internal fun movedDraw(g: GuiGraphicsExtractor, gx: Float, gy: Float, draw: (GuiGraphicsExtractor) -> Unit) {
    g.pose().pushMatrix()
    g.pose().translate(gx, gy)
    try {
        draw(g)
    } finally {
        g.pose().popMatrix()
    }
}

internal fun shiftedDraw(
    g: GuiGraphicsExtractor,
    dx: Int,
    dy: Int,
    draw: (GuiGraphicsExtractor) -> Unit,
) {
    g.pose().pushMatrix()
    g.pose().translate(-dx.toFloat(), -dy.toFloat())
    try {
        draw(g)
    } finally {
        g.pose().popMatrix()
    }
}

// Runs the draw with stacking enabled on the GUI render state.
private inline fun stacking(gfx: GuiGraphicsExtractor, draw: () -> Unit) {
    // The cast throws ClassCastException if the render state does not implement
    // StackingGuiRenderState. The finally block sets stacking back to false even when draw throws.
    val extracting = gfx.guiRenderState as StackingGuiRenderState
    extracting.`polycompose$setStacking`(true)
    try {
        draw()
    } finally {
        extracting.`polycompose$setStacking`(false)
    }
}

private const val SCREEN_COALESCE_FRAMES = 1

/**
 * Returns a clamp-to-edge sampler from the shared render-system cache, using nearest filtering
 * when nearest is true and linear filtering otherwise.
 */
internal fun sampler(nearest: Boolean): GpuSampler =
    RenderSystem.getSamplerCache().getClampToEdge(if (nearest) FilterMode.NEAREST else FilterMode.LINEAR)

/**
 * Each call creates a new command encoder and uploads a w by h block from data into the texture,
 * starting at row y.
 */
internal fun writeTexture(texture: DynamicTexture, data: ByteBuffer, y: Int, w: Int, h: Int) {
    RenderSystem.getDevice().createCommandEncoder()
        .writeToTexture(texture.texture, data, 0, 0, 0, y, w, h)
}
