package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.textures.FilterMode
import com.mojang.blaze3d.textures.GpuTextureView
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_10799
import net.minecraft.class_11228
import net.minecraft.class_11231
import net.minecraft.class_11767
import net.minecraft.class_12137
import net.minecraft.class_1799
import net.minecraft.class_2477
import net.minecraft.class_2583
import net.minecraft.class_276
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_4588
import net.minecraft.class_332
import net.minecraft.class_5223
import net.minecraft.class_5348
import net.minecraft.class_5481
import net.minecraft.class_758
import net.minecraft.class_8030
import org.joml.Matrix3x2f
import org.joml.Matrix4f
import org.melmevik.compose.minecraft.mixin.render.GameRendererAccessor
import org.melmevik.compose.minecraft.render.GuiTargetRedirect
import org.melmevik.compose.minecraft.render.gl.GlHost

// Full-bright lightmap (block+sky 15).
private const val FULL_BRIGHT = 15728880

private const val TEXT_PAD = 4

// True when the Vulkan mod is installed; sampled targets then have their V coordinate flipped (see [targetV]).
val topDownTargets = GlHost.isVulkanModInstalled

private const val TEXT_LIGHTMAP = true

private const val COALESCE_FRAMES = 15

private const val GUI_EPSILON = 1e-4f

private const val SCREEN_COALESCE_FRAMES = 1

fun vanillaText(g: class_332, font: class_327, seq: class_5481, m: Matrix3x2f, c: Int, shadow: Boolean, scissor: class_8030?) {
    // The scissor is pushed before the pose and popped after it, so the text is clipped in GUI
    // coordinates.
    if (scissor != null) g.method_44379(scissor.method_49620(), scissor.method_49618(), scissor.method_49621(), scissor.method_49619())
    g.method_51448().pushMatrix(); g.method_51448().mul(m)
    g.method_51430(font, seq, 0, 0, c, shadow)
    g.method_51448().popMatrix()
    if (scissor != null) g.method_44380()
}

fun vanillaItem(g: class_332, stack: class_1799, m: Matrix3x2f, scissor: class_8030?) {
    // Same push and pop order as vanillaText.
    if (scissor != null) g.method_44379(scissor.method_49620(), scissor.method_49618(), scissor.method_49621(), scissor.method_49619())
    g.method_51448().pushMatrix(); g.method_51448().mul(m)
    g.method_51427(stack, 0, 0)
    g.method_51448().popMatrix()
    if (scissor != null) g.method_44380()
}

// Whether [p] is one of the text pipelines.
fun isTextPipeline(p: RenderPipeline): Boolean = p == class_10799.field_61741 || p == class_10799.field_61742

// Visits both the glyphs and the effects of a prepared text with the same callback.
internal inline fun visitRenderables(prepared: class_327.class_11465, crossinline accept: (class_11767) -> Unit) {
    // Glyphs and effects are forwarded to the same callback in the order they are visited.
    prepared.method_71801(object : class_327.class_11464 {
        override fun method_71797(glyph: class_11767.class_12238) = accept(glyph)
        override fun method_71798(effect: class_11767) = accept(effect)
    })
}

// Visits every renderable of a prepared text as its pipeline, its texture view and a render call
// that emits its vertices at a pose into a consumer, full-bright in the GUI.
internal inline fun visitRenderables(
    prepared: class_327.class_11465,
    crossinline accept: (RenderPipeline?, GpuTextureView?, (Matrix4f, class_4588) -> Unit) -> Unit,
) {
    visitRenderables(prepared) { r: class_11767 ->
        accept(r.method_73400(), r.comp_4629()) { pose, consumer -> r.method_73403(pose, consumer, FULL_BRIGHT, true) }
    }
}

// Avoids splitting when the text has no line breaks.
fun textLines(text: String): List<String> = if (text.indexOf('\n') < 0 && text.indexOf('\r') < 0) listOf(text) else text.lines()
// Characters that may need bidi handling: RTL scripts, presentation forms, LRM/RLM, bidi embeddings/overrides
// and isolates. Surrogate units also fall back to the full bidi path.
private fun needsBidi(c: Char) = (c in '\u0590'..'\u08FF') || (c in '\uFB1D'..'\uFDFF') || (c in '\uFE70'..'\uFEFF') ||
    c == '\u200E' || c == '\u200F' || c in '\u202A'..'\u202E' || c in '\u2066'..'\u2069' || c.isSurrogate()
fun visualOrder(line: String, literal: Boolean = false): class_5481 {
    // A `literal` line keeps '§' as plain text instead of parsing formatting codes.
    if (literal && '§' in line) return class_5481.method_30747(line, class_2583.field_24360)
    val lang = class_2477.method_10517()
    if (!lang.method_29428() && line.none(::needsBidi))
        // Left-to-right text skips the bidi reorder; '§' codes are still parsed.
        return if ('§' in line) class_5481 { sink -> class_5223.method_27479(line, class_2583.field_24360, sink) }
            else class_5481.method_30747(line, class_2583.field_24360)
    // Lines with RTL text, or any line when the language flag is set, go through the language's
    // full reorder.
    return lang.method_30934(class_5348.method_29430(line))
}

// Snap a position to the nearest whole pixel so glyphs rasterize crisp.
fun snap(pixel: Float): Float = pixel.roundToInt().toFloat()

// ===== Backend =====

internal fun renderGui(renderer: class_11228, rt: class_276, itemRenderSizePx: Int, scissor: GuiTargetRedirect.ScissorTransform?) {
    // The previous redirect state is saved and restored in finally, so a nested call hands the
    // outer target, scissor and item size back even if rendering throws.
    val prev = GuiTargetRedirect.target
    val prevScissor = GuiTargetRedirect.scissorTransform
    val prevItem = GuiTargetRedirect.itemRenderSizePx
    GuiTargetRedirect.target = rt
    GuiTargetRedirect.scissorTransform = scissor
    GuiTargetRedirect.itemRenderSizePx = itemRenderSizePx
    try {
        renderer.method_70890((class_310.method_1551().field_1773 as GameRendererAccessor).`polycompose$getFogRenderer`().method_71109(class_758.class_4596.field_60101))
    } finally {
        GuiTargetRedirect.itemRenderSizePx = prevItem
        GuiTargetRedirect.scissorTransform = prevScissor
        GuiTargetRedirect.target = prev
    }
    // Runs only after the redirect is restored, and is skipped if the render call throws.
    renderer.method_70879()
}

internal fun compositeMesh(
    view: GpuTextureView,
    rt: class_276,
    pose: Matrix3x2f,
    x0: Float, y0: Float, x1: Float, y1: Float,
    w: Float, h: Float,
    color: Int,
    bounds: class_8030,
    scissor: class_8030?,
    pipeline: RenderPipeline = class_10799.field_59968,
): BlazeRenderer.Mesh {
    // Maps the w×h corner of the target to UVs; V starts at 1 because GL targets are stored
    // bottom-up. With a 200×100 target and w=50, h=25: u1 = 0.25, v0 = 1, v1 = 0.75 (0 and 0.25
    // when topDownTargets is set).
    val u1 = w / rt.field_1482; val v0 = targetV(1f); val v1 = targetV(1f - h / rt.field_1481)
    // Four vertices of x, y, u, v, in the order top-left, bottom-left, bottom-right, top-right.
    val verts = FloatArray(16)
    verts[0] = x0; verts[1] = y0; verts[2] = 0f; verts[3] = v0
    verts[4] = x0; verts[5] = y1; verts[6] = 0f; verts[7] = v1
    verts[8] = x1; verts[9] = y1; verts[10] = u1; verts[11] = v1
    verts[12] = x1; verts[13] = y0; verts[14] = u1; verts[15] = v0
    // Nearest filtering keeps the composited pixels from being blurred when texels line up with
    // pixels.
    val setup = class_11231.method_70900(view, sampler(true))
    // One color per vertex, so the quad is tinted uniformly.
    val colors = IntArray(4) { color }
    return BlazeRenderer.Mesh(pipeline, setup, pose, verts, colors, bounds, keep = false, scissor = scissor)
}

// V of the sampled target, flipped when targets are top-down.
internal fun targetV(v: Float): Float = if (topDownTargets) 1f - v else v

// Smallest rectangle containing both [a] and [b].
fun rectUnion(a: class_8030, b: class_8030): class_8030 {
    val x1 = min(a.method_49620(), b.method_49620()); val y1 = min(a.method_49618(), b.method_49618())
    val x2 = max(a.method_49621(), b.method_49621()); val y2 = max(a.method_49619(), b.method_49619())
    // class_8030 takes x, y, width, height, so the far corners are turned back into a size. Union
    // of (0,0,10,10) and (5,5,10,10) is (0,0,15,15).
    return class_8030(x1, y1, x2 - x1, y2 - y1)
}

// `any` over an indexed list without allocating an iterator.
private inline fun <T> anyIndexed(list: List<T>, predicate: (T) -> Boolean): Boolean {
    for (i in 0 until list.size) if (predicate(list[i])) return true
    return false
}

// Moves the rectangle by -(dx, dy), keeping its size.
internal fun class_8030.shifted(dx: Int, dy: Int) = class_8030(method_49620() - dx, method_49618() - dy, comp_1196(), comp_1197())

/**
 * Known op types return a moved copy of themselves instead of being wrapped in a closure.
 */
internal fun shiftOp(op: (class_332) -> Unit, dx: Int, dy: Int): (class_332) -> Unit = when (op) {
    is BlazeRenderer.MeshOp     -> BlazeRenderer.MeshOp(op.mesh.shifted(dx, dy))
    is BlazeRenderer.BakedTextOp -> op.shifted(dx, dy)
    is BlazeRenderer.LiveTextOp -> op.shifted(dx, dy)
    is LayerOp                  -> op.moved(dx, dy)
    is LiveDraw                 -> op.shifted(dx, dy)
    is OutlineOp                -> op.shifted(dx, dy)
    is ItemGlint.Op             -> op.shifted(dx, dy)
    else -> { g -> shiftedDraw(g, dx, dy, op) }   // other ops: wrap in a translate
}

// Draws with the pose translated by (gx, gy).
internal fun movedDraw(g: class_332, gx: Float, gy: Float, draw: (class_332) -> Unit) {
    // popMatrix runs in finally so a throwing draw cannot leave the pose stack unbalanced.
    g.method_51448().pushMatrix(); g.method_51448().translate(gx, gy)
    try { draw(g) } finally { g.method_51448().popMatrix() }
}

// Draws with the pose translated by -(dx, dy).
internal fun shiftedDraw(g: class_332, dx: Int, dy: Int, draw: (class_332) -> Unit) {
    // Same pose stack guarantee as movedDraw.
    g.method_51448().pushMatrix(); g.method_51448().translate(-dx.toFloat(), -dy.toFloat())
    try { draw(g) } finally { g.method_51448().popMatrix() }
}

// Runs [draw] with the GUI render state's stacking flag set.
private inline fun stacking(gfx: class_332, draw: () -> Unit) {
    // The cast throws if the render state does not implement StackingGuiRenderState; the flag is
    // cleared in finally.
    val stacking = gfx.field_59826 as StackingGuiRenderState
    stacking.`polycompose$setStacking`(true)
    try { draw() } finally { stacking.`polycompose$setStacking`(false) }
}

fun sampler(nearest: Boolean): class_12137 =
    RenderSystem.getSamplerCache().method_75294(if (nearest) FilterMode.NEAREST else FilterMode.LINEAR)

@Suppress("DEPRECATION")
fun writeTexture(texture: class_1043, data: ByteBuffer, y: Int, w: Int, h: Int) {
    // Writes w×h pixels in the format class_1011.class_1012.field_4997 at x 0, row y, mip level 0,
    // so data must hold at least that many pixels.
    RenderSystem.getDevice().createCommandEncoder()
        .writeToTexture(texture.method_68004(), data, class_1011.class_1012.field_4997, 0, 0, 0, y, w, h)
}
