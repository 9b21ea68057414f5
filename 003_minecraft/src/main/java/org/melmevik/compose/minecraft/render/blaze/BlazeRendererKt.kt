/*
 * Draws into a GUI context and gets text and textures ready for it. Vanilla text and items are
 * drawn under a caller-supplied pose matrix and optional scissor, and strings are turned into
 * visual-order sequences. The GUI render state can be rendered into a separate target by
 * temporarily swapping the shared GuiTargetRedirect fields, and compositeMesh then builds a
 * textured quad that samples that target back, flipping V through targetV when topDownTargets is
 * set. The remaining helpers shift ops and rectangles by integer offsets, translate draws, toggle
 * stacking mode, and set filtering on or upload pixels to GPU textures.
 */
package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.textures.AddressMode
import com.mojang.blaze3d.textures.FilterMode
import com.mojang.blaze3d.textures.GpuTextureView
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_10799
import net.minecraft.class_11228
import net.minecraft.class_11231
import net.minecraft.class_1799
import net.minecraft.class_2477
import net.minecraft.class_2583
import net.minecraft.class_276
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_382
import net.minecraft.class_4588
import net.minecraft.class_5223
import net.minecraft.class_5348
import net.minecraft.class_5481
import net.minecraft.class_758
import net.minecraft.class_8030
import org.joml.Matrix3x2f
import org.joml.Matrix4f
import org.melmevik.compose.minecraft.mixin.render.GameRendererAccessor
import org.melmevik.compose.minecraft.render.GuiTargetRedirect
import org.melmevik.compose.minecraft.render.blaze.BlazeRenderer.BakedTextOp
import org.melmevik.compose.minecraft.render.blaze.BlazeRenderer.LiveTextOp
import org.melmevik.compose.minecraft.render.blaze.BlazeRenderer.Mesh
import org.melmevik.compose.minecraft.render.blaze.BlazeRenderer.MeshOp
import org.melmevik.compose.minecraft.render.gl.GlHost
import java.nio.ByteBuffer
import kotlin.math.roundToInt

// Full sky and block light, packed.
private const val FULL_BRIGHT = 0xF000F0

// Padding in logical pixels.
private const val TEXT_PAD = 4

/**
 * True when the Vulkan mod is installed. Its render targets are top-down, so sampled V coordinates
 * are flipped by [targetV].
 */
val topDownTargets = GlHost.isVulkanModInstalled

private const val TEXT_LIGHTMAP = true

private const val COALESCE_FRAMES = 15

private const val GUI_EPSILON = 1e-4f

private const val MIN_PROJECTED_W = 0.05f

internal val QUAD_ORDER = intArrayOf(0, 2, 6, 4)

private const val SCREEN_COALESCE_FRAMES = 1

/**
 * The text is drawn at (0, 0) after the pose is multiplied by m, so m alone sets its position,
 * scale and rotation; the scissor is pushed before the pose change and popped after it.
 */
internal fun vanillaText(g: class_332, font: class_327, seq: class_5481, m: Matrix3x2f, c: Int,
    shadow: Boolean, scissor: class_8030?) {
    if (scissor != null) g.method_44379(scissor.method_49620(), scissor.method_49618(), scissor.method_49621(), scissor.method_49619())
    g.method_51448().pushMatrix()
    g.method_51448().mul(m)
    @Suppress("DEPRECATION_ERROR") g.method_51430(font, seq, 0, 0, c, shadow)
    g.method_51448().popMatrix()
    if (scissor != null) g.method_44380()
}

/**
 * Same placement rule as vanillaText, but the pop of the pose and the scissor sit in finally, so a
 * throwing item draw still leaves the matrix stack and scissor balanced.
 */
internal fun vanillaItem(g: class_332, stack: class_1799, m: Matrix3x2f, scissor: class_8030?) {
    if (scissor != null) g.method_44379(scissor.method_49620(), scissor.method_49618(), scissor.method_49621(), scissor.method_49619())
    g.method_51448().pushMatrix()
    g.method_51448().mul(m)
    try { @Suppress("DEPRECATION_ERROR") g.method_51427(stack, 0, 0) } finally {
        g.method_51448().popMatrix()
        if (scissor != null) g.method_44380()
    }
}

/**
 * Compares by identity, so only these two exact pipeline instances count as text.
 */
internal fun isTextPipeline(p: RenderPipeline) = p === class_10799.field_56818 || p === class_10799.field_56820

/**
 * Enumerates one pass's per-glyph geometry without a buffer, handing each glyph or effect to [accept]
 * together with a callback that emits its vertices.
 */
private inline fun visitRenderables(prepared: class_327.class_11465, crossinline accept: (TextRenderable) -> Unit) {
    // Both callbacks capture their glyph in an emit lambda, so vertices are written only if and
    // when the receiver of accept calls it with a pose, consumer, light and gui flag.
    prepared.method_71801(object : class_327.class_11464 {
        override fun method_71797(glyph: class_382.class_10364) {
            val emit = { pose: Matrix4f, consumer: class_4588, light: Int, gui: Boolean ->
                glyph.comp_3316().method_65025(glyph, pose, consumer, light, gui)
            }
            accept(TextRenderable(glyph.comp_3316(), emit))
        }
        override fun method_71798(glyph: class_382, effect: class_382.class_328) {
            val emit = { pose: Matrix4f, consumer: class_4588, light: Int, gui: Boolean ->
                glyph.method_22944(effect, pose, consumer, light, gui)
            }
            accept(TextRenderable(glyph, emit))
        }
    })
}

/** Splits on line breaks. One empty entry for "". */
internal fun textLines(text: String): List<String> =
    if (text.indexOf('\n') < 0 && text.indexOf('\r') < 0) listOf(text) else text.lines()

/** Conservative RTL detector. A false positive only costs BiDi layout setup. */
private fun needsBidi(c: Char) = (c.code in 0x0590..0x08FF) || (c.code in 0xFB1D..0xFDFF) ||
    (c.code in 0xFE70..0xFEFF) || c == '\u200E' || c == '\u200F' ||
    (c.code in 0x202A..0x202E) || (c.code in 0x2066..0x2069) || c.isSurrogate()

/**
 * When literal is set but the line has no §, it falls through to the normal path, which is safe
 * because there are no codes to misparse.
 */
internal fun visualOrder(line: String, literal: Boolean = false): class_5481 {
    // Literal text keeps § as a plain character; otherwise § codes are parsed as formatting.
    if (literal) {
        if ('§' in line) return class_5481.method_30747(line, class_2583.field_24360)
    }
    val lang = class_2477.method_10517()
    // Fast path: with the language check false and no character flagged by needsBidi, no
    // reordering is done.
    if (!lang.method_29428() && !line.any(::needsBidi)) {
        // Lines with § go through the formatting parser with the default style; other lines become
        // a plain sequence in that style.
        return when {
            '§' in line -> class_5481 { sink -> class_5223.method_27479(line, class_2583.field_24360, sink) }
            else -> class_5481.method_30747(line, class_2583.field_24360)
        }
    }
    // Bidirectional text goes through the language's reordering.
    return lang.method_30934(class_5348.method_29430(line))
}

/** Rounds to whole screen pixels. */
internal fun snap(pixel: Float) = pixel.roundToInt().toFloat()

/** Renders the GUI state into [rt] with the target redirect swapped in, restoring it afterwards. */
internal fun renderGui(renderer: class_11228, rt: class_276, itemRenderSizePx: Int, scissor: GuiTargetRedirect.ScissorTransform) {
    // All three redirect fields are saved first and restored in finally, so nested calls or a
    // throwing render leave the previous redirect in place.
    val prevT = GuiTargetRedirect.target
    val prevS = GuiTargetRedirect.scissorTransform
    val prevI = GuiTargetRedirect.itemRenderSizePx
    GuiTargetRedirect.target = rt
    GuiTargetRedirect.scissorTransform = scissor
    GuiTargetRedirect.itemRenderSizePx = itemRenderSizePx
    try {
        // The fog state comes from the game renderer's fog renderer through the accessor mixin and
        // is handed to the GUI render.
        val fogState = (class_310.method_1551().field_1773 as GameRendererAccessor).`polycompose$getFogRenderer`()
            .method_71109(class_758.class_4596.field_60101)
        renderer.method_70890(fogState)
    } finally {
        GuiTargetRedirect.itemRenderSizePx = prevI
        GuiTargetRedirect.scissorTransform = prevS
        GuiTargetRedirect.target = prevT
    }
    // Runs after the redirect is restored and is skipped if rendering threw.
    renderer.method_70879()
}

/**
 * U runs from 0 to w / field_1482 and V from 1 down to 1 - h / field_1481, so only a w-by-h corner
 * of the target is sampled. For a 1024×512 target with w = 300 and h = 200, U spans 0..0.29296875
 * and V spans 1..0.609375; when topDownTargets is set, V becomes 0..0.390625. The same color is
 * given to all four vertices.
 */
internal fun compositeMesh(view: GpuTextureView, rt: class_276, pose: Matrix3x2f, x0: Float, y0: Float, x1: Float, y1: Float, w: Float, h: Float, color: Int,
                           bounds: class_8030, scissor: class_8030, pipeline: RenderPipeline = class_10799.field_59968) =
    Mesh(
        pipeline, legacyTextureSetup(view, nearest = true), pose,
        floatArrayOf(
            x0, y0, 0f, targetV(1f),
            x0, y1, 0f, targetV(1f - h / rt.field_1481),
            x1, y1, w / rt.field_1482, targetV(1f - h / rt.field_1481),
            x1, y0, w / rt.field_1482, targetV(1f)),
        IntArray(4) { color }, bounds, false, scissor)

/** UV v for a vanilla framebuffer sampled as a GL texture. Identity unless the target is top-down. */
internal fun targetV(v: Float): Float = if (topDownTargets) 1f - v else v

/**
 * Returns the bounding box of both rects, which can include area in neither. For example,
 * (0,0,10,10) and (5,5,10,10) give left 0, top 0 and right max(10,15) = 15, so the result is
 * (0,0,15,15).
 */
fun rectUnion(a: class_8030, b: class_8030): class_8030 {
    val l = minOf(a.method_49620(), b.method_49620()); val t = minOf(a.method_49618(), b.method_49618())
    return class_8030(l, t, maxOf(a.method_49621(), b.method_49621()) - l, maxOf(a.method_49619(), b.method_49619()) - t)
}

/**
 * Walks the list by index, so no iterator is created.
 */
private inline fun <T> anyIndexed(list: List<T>, predicate: (T) -> Boolean): Boolean {
    for (i in 0 until list.size) if (predicate(list[i])) return true
    return false
}

/** Moves the rect by (-dx, -dy), keeping its size. */
internal fun class_8030.shifted(dx: Int, dy: Int) = class_8030(method_49620() - dx, method_49618() - dy, comp_1196(), comp_1197())

/**
 * Shifts an op by (-dx, -dy). Known op types produce a shifted copy of themselves; any other op is
 * wrapped so it draws under a [shiftedDraw] translate.
 */
internal fun shiftOp(op: (class_332) -> Unit, dx: Int, dy: Int): (class_332) -> Unit = when (op) {
    is MeshOp -> MeshOp(op.mesh.shifted(dx, dy))
    is BakedTextOp -> op.shifted(dx, dy)
    is LiveTextOp -> op.shifted(dx, dy)
    is LayerOp -> op.moved(dx, dy)
    is LiveDraw -> op.shifted(dx, dy)
    is OutlineOp -> op.shifted(dx, dy)
    is ItemOp -> op.shifted(dx, dy)
    else -> { g -> shiftedDraw(g, dx, dy, op) }
}

/**
 * Translates by (+gx, +gy), the opposite sign convention to shiftedDraw, and pops in finally so a
 * throwing draw keeps the stack balanced.
 */
internal fun movedDraw(g: class_332, gx: Float, gy: Float, draw: (class_332) -> Unit) {
    g.method_51448().pushMatrix()
    g.method_51448().translate(gx, gy)
    try {
        draw(g)
    } finally {
        g.method_51448().popMatrix()
    }
}

/**
 * The negative translate matches shifted and shiftOp. For example, dx = 3 and dy = -2 move drawing
 * by (-3, +2).
 */
internal fun shiftedDraw(g: class_332, dx: Int, dy: Int, draw: (class_332) -> Unit) {
    g.method_51448().pushMatrix()
    g.method_51448().translate(-dx.toFloat(), -dy.toFloat())
    try {
        draw(g)
    } finally {
        g.method_51448().popMatrix()
    }
}

/** Runs [draw] with the GUI render state switched into stacking mode. */
private inline fun stacking(gfx: class_332, draw: () -> Unit) {
    // The cast throws ClassCastException if the GUI render state is not a StackingGuiRenderState.
    val st = gfx.field_59826 as StackingGuiRenderState
    st.`polycompose$setStacking`(true)
    // Stacking is switched off in finally, so an exception from draw does not leave it on.
    try { draw() } finally { st.`polycompose$setStacking`(false) }
}

/**
 * The filter is set on the underlying texture itself, so it changes sampling for every other user
 * of that texture.
 */
internal fun legacyTextureSetup(view: GpuTextureView, nearest: Boolean): class_11231 {
    legacyFilter(view, if (nearest) FilterMode.NEAREST else FilterMode.LINEAR)
    return class_11231.method_70900(view)
}

fun legacyFilter(view: GpuTextureView, filter: FilterMode) {
    // Edges are clamped so a sampled region near the border does not wrap, and mipmaps are off.
    view.texture().setAddressMode(AddressMode.CLAMP_TO_EDGE)
    view.texture().setTextureFilter(filter, /* mipmaps = */ false)
}

/**
 * A new command encoder is created on each call. The data is read as ints from the buffer's
 * current position in its byte order, and w×h pixels are written at mip level 0, layer 0, into the
 * rows starting at (0, y).
 */
internal fun writeTexture(texture: class_1043, data: ByteBuffer, y: Int, w: Int, h: Int) {
    RenderSystem.getDevice().createCommandEncoder().writeToTexture(
        texture.method_68004(),
        data.asIntBuffer(), class_1011.class_1012.field_4997, 0, 0, 0, y, w, h)
}
