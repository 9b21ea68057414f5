package org.melmevik.compose.effect

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.isSpecified
import java.util.function.IntSupplier
import org.melmevik.compose.backend.DynamicOp
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.backend.PolyDrawCanvas
import org.melmevik.compose.backend.clipTo
import org.melmevik.compose.backend.imageBlur
import org.melmevik.compose.host.BackdropSample
import org.melmevik.compose.render.PolyBackdrop
import org.melmevik.compose.render.PolyEffect
import org.melmevik.compose.render.PolyEffectChain
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.RenderContext
import org.melmevik.compose.render.alphaByte
import org.melmevik.compose.skiko.PolyGraphicsLayer

/**
 * A [Backdrop] resolved against a concrete [Shape] and size: the [PolyBackdrop] descriptor is
 * built once in [of] and reused by [draw].
 */
internal class ResolvedBackdrop private constructor(
    private val source: BackdropSource,
    private val x: Float,
    private val y: Float,
    private val w: Float,
    private val h: Float,
    private val radius: Float,
    private val clip: Path?,
    // Each declared effect as a PolyEffect, or null where it has none. Parallel to the declared
    // effects; the liquid's entry is left null.
    private val effects: Array<PolyEffect?>,
    private val autoAlpha: FloatArray?,
    // The descriptor drawn as-is when nothing adapts to the sampled backdrop.
    private val base: PolyBackdrop,
    private val liquid: LiquidBinding?,
    // A fixed sampling region; when null, slots are created per draw position.
    region: BackdropSample.Region?,
) {
    // Whether draws sample the backdrop live; a tint-only backdrop samples for the average alone.
    private val live = base.sample
    private val tintOnly = autoAlpha != null && liquid == null
    private val fixed: Slot? = region?.let { Slot(it) }
    private val slots = ArrayList<Slot>(1)

    /**
     * One live sampling slot: its own region, the sampled descriptor, and the screen position it
     * currently renders at.
     */
    private inner class Slot(val region: BackdropSample.Region) {
        var x = 0f
        var y = 0f
        var usedAt = 0L
        var sampledVersion = -1
        var sampled: PolyBackdrop = base

        // Requests a fresh sample and reports the region's current version.
        val key = IntSupplier {
            region.request()
            region.version
        }

        init {
            region.tintOnly = tintOnly
        }
    }

    /**
     * Returns the descriptor for the slot's latest sample, rebuilt only when the region's version
     * changes. Until a sample exists, the slot keeps whatever it already holds.
     */
    private fun current(slot: Slot): PolyBackdrop {
        val version = slot.region.version
        // Version 0 means nothing has been sampled yet. sampledVersion starts at -1, so the first
        // nonzero version always rebuilds.
        if (version == slot.sampledVersion || version == 0) return slot.sampled
        slot.sampledVersion = version
        val alpha = autoAlpha
        val pixels = slot.region.pixels
        val average = if (alpha != null) averageOf(pixels) else 0
        val adapt = liquid != null && liquid.adapts(pixels)
        // averageOf returns 0 only for an empty sample, since any pixels give an opaque result.
        // With no colour to tint by and no adapting liquid, the shared base is reused.
        if ((alpha == null || average == 0) && !adapt) {
            slot.sampled = base
            return base
        }
        val out = ArrayList<PolyEffect>(effects.size + LIQUID_EXTRA)
        for (i in effects.indices) {
            val effect = effects[i]
            when {
                // The liquid's slot expands into its binding's effects here, because its entry in
                // effects is null.
                liquid != null && i == liquid.index -> liquid.params.addEffects(out, liquid.density)
                effect != null -> out += effect
                alpha != null && average != 0 -> {
                    val a = alphaByte(alpha[i])
                    // The tint takes the alpha byte from the declared alpha and the RGB from the
                    // average. For example, a = 0x80 with average 0xFF336699 gives 0x80336699. A
                    // zero alpha byte adds no tint.
                    if (a != 0) out += PolyEffect.Tint((a shl 24) or (average and 0x00FFFFFF))
                }
            }
        }
        // Only the chain differs from base; every other field is carried over.
        slot.sampled = PolyBackdrop(base.source, PolyEffectChain(out), base.downscale, base.padding, base.sample, base.fallbackColor)
        return slot.sampled
    }

    // Which slot this draw samples from: the fixed one if any, else the slot at the widget's
    // device-space position (the local position where the renderer gives no device transform).
    private fun slotAt(r: PolyRenderer, dx: Float, dy: Float): Slot {
        fixed?.let { return it }
        val t = r.deviceTransform()
        // The translate by dx, dy is already applied before this call, so the device transform
        // includes it and dx, dy are only added when there is no transform.
        val px = if (t == null) x + dx else x * t[0] + t[2]
        val py = if (t == null) y + dy else y * t[1] + t[3]
        val now = System.nanoTime()
        var oldest: Slot? = null
        var recent: Slot? = null
        for (s in slots) {
            // Both axes must lie within SLOT_TOLERANCE, so a 0.4 px shift keeps the slot but a 0.5
            // px shift does not.
            if (kotlin.math.abs(s.x - px) < SLOT_TOLERANCE && kotlin.math.abs(s.y - py) < SLOT_TOLERANCE) {
                s.usedAt = now
                return s
            }
            if (oldest == null || s.usedAt < oldest.usedAt) oldest = s
            if (recent == null || s.usedAt > recent.usedAt) recent = s
        }

        // A new slot starts from the most recently used slot's sample; once MAX_SLOTS are in use,
        // the least recently used slot is taken over.
        val slot: Slot
        // oldest is null only when there are no slots yet.
        if (slots.size < MAX_SLOTS || oldest == null) {
            val fresh = Slot(BackdropSample.Region())
            // Until its own region reports a version, current returns this copied sample rather
            // than base.
            recent?.let { fresh.sampled = it.sampled }
            slots += fresh
            slot = fresh
        } else {
            slot = oldest
        }
        slot.x = px
        slot.y = py
        slot.usedAt = now
        return slot
    }

    fun draw(scope: DrawScope, topLeft: Offset, alpha: Float) {
        // An empty size or a fully transparent draw renders nothing.
        if (w <= 0f || h <= 0f || alpha <= 0f) return
        val plat = scope.drawContext.canvas
        if (plat !is PolyDrawCanvas) return
        // `as?`, not a checked cast: a layer whose platform layer is something else draws nothing
        // rather than throwing.
        val layer = ((source as? BackdropSource.Layer)?.layer?.platformGraphicsLayer) as? PolyGraphicsLayer
        if (layer != null) {
            // A layer source replays the layer's content under the effect chain.
            plat.polyOp(DynamicOp(LayerReplay(this, layer, topLeft.x, topLeft.y, alpha)))
            return
        }
        // A layer source whose platform layer is not a PolyGraphicsLayer draws nothing, rather
        // than falling through to the backdrop path.
        if (source is BackdropSource.Layer) return
        plat.polyOp { drawSource(it.renderer, topLeft.x, topLeft.y, alpha) }
    }

    private fun drawSource(r: PolyRenderer, dx: Float, dy: Float, alpha: Float) {
        r.save()
        r.translate(dx, dy)
        if (clip != null) r.clipTo(clip)
        if (live) {
            // Sample through this draw's slot, with its region made current for the nested draw.
            val slot = slotAt(r, dx, dy)
            r.live(x, y, w, h, slot.key) { renderer ->
                val previous = BackdropSample.current
                BackdropSample.current = slot.region
                try {
                    renderer.backdropEffect(x, y, w, h, radius, current(slot), alpha)
                } finally {
                    BackdropSample.current = previous
                }
            }
        } else {
            r.backdropEffect(x, y, w, h, radius, base, alpha)
        }
        r.restore()
    }

    // Replays the layer's content clipped to the outline: under the effect chain as a GPU layer
    // where the renderer supports it, else under plain alpha with the chain's blur.
    private fun drawLayer(r: PolyRenderer, canvas: PolyCanvas, layer: PolyGraphicsLayer, dx: Float, dy: Float, alpha: Float) {
        r.save()
        r.translate(dx, dy)
        if (clip != null) r.clipTo(clip) else r.clipRRect(x, y, w, h, radius)
        val chain = base.chain
        // The GPU layer path needs a non-empty chain and the bit with value 4 set in the
        // renderer's effectSupport.
        val gpu = chain.isEmpty.not() && (r.effectSupport() and 4) != 0
        // imageBlur is shared state. It is restored in finally so the blur does not leak into
        // later image draws.
        val prevBlur = imageBlur
        if (gpu) r.saveLayerEffect(x, y, w, h, radius, chain, alpha)
        else {
            r.saveLayerAlpha(alpha)
            if (chain.blurSigma > 0f) imageBlur = chain.blurSigma
        }
        try {
            layer.replayUncached(canvas)
        } finally {
            imageBlur = prevBlur
            // The first restore pops the layer, and the second pops the save made at the top of
            // this method.
            r.restore()
            r.restore()
        }
    }

    private class LayerReplay(
        private val owner: ResolvedBackdrop,
        private val layer: PolyGraphicsLayer,
        private val dx: Float,
        private val dy: Float,
        private val alpha: Float,
    ) : (RenderContext) -> Unit {
        private var canvas: PolyCanvas? = null

        override fun invoke(ctx: RenderContext) {
            // The replay canvas is kept and rebuilt only when the renderer changes.
            val r = ctx.renderer
            // The canvas is compared by renderer identity; a different renderer gets a new canvas.
            val c = canvas?.takeIf { it.renderer === r } ?: PolyCanvas(r).also { canvas = it }
            owner.drawLayer(r, c, layer, dx, dy, alpha)
        }
    }

    companion object {
        // Padding factor on a refract's band * strength displacement.
        private const val PAD_PER_REFRACT = 1.12f

        // Spare list capacity for the effects a liquid binding adds.
        private const val LIQUID_EXTRA = 3

        // Most sampling slots kept without a fixed region; past this the least recently used is reused.
        private const val MAX_SLOTS = 8

        // Draw positions closer than this share a slot.
        private const val SLOT_TOLERANCE = 0.5f

        fun of(
            backdrop: Backdrop,
            shape: Shape,
            size: Size,
            layoutDirection: LayoutDirection,
            density: Density,
            // The fixed sampling region, or null to sample per draw position.
            region: BackdropSample.Region?,
        ): ResolvedBackdrop {
            val outline = shape.createOutline(size, layoutDirection, density)
            val src = backdrop.effects
            // Only the last Liquid effect is bound.
            var liquidIndex = -1
            // Scanning from the end finds the last Liquid.
            for (i in src.indices.reversed()) if (src[i] is Effect.Liquid) {
                liquidIndex = i
                break
            }
            // A uniformly rounded outline draws with a corner radius; another rounded outline clips
            // to a path unless a liquid is bound, and a generic outline clips to its path.
            var clip: Path? = null
            var radius = 0f
            val b = outline.bounds
            when (outline) {
                is Outline.Rectangle -> {}
                is Outline.Rounded -> {
                    val rr = outline.roundRect
                    val c = rr.topLeftCornerRadius
                    // The corners count as uniform only when they are circular (x == y) and all
                    // four are equal.
                    val uniform = c.x == c.y &&
                        rr.topRightCornerRadius == c && rr.bottomRightCornerRadius == c && rr.bottomLeftCornerRadius == c
                    if (uniform) {
                        radius = c.x
                    } else if (liquidIndex < 0) {
                        val p = Path()
                        p.addRoundRect(rr)
                        clip = p
                    }
                }
                is Outline.Generic -> clip = outline.path
            }
            // Each effect maps to its PolyEffect, or null where it has none. The liquid's effects
            // come from its binding.
            val layer = backdrop.source is BackdropSource.Layer
            val effects = arrayOfNulls<PolyEffect>(src.size)
            var autoAlpha: FloatArray? = null
            val known = ArrayList<PolyEffect>(src.size + LIQUID_EXTRA)
            val liquid = if (liquidIndex >= 0) {
                val corners = FloatArray(4)
                LiquidMaterial.corners(outline, corners)
                LiquidBinding.of(src[liquidIndex] as Effect.Liquid, liquidIndex,
                    b.left, b.top, b.width, b.height, corners, density)
            } else null
            for (i in src.indices) {
                val e = src[i]
                if (i == liquidIndex && liquid != null) {
                    // The liquid's entry in effects stays null; its effects enter the chain
                    // through the binding.
                    liquid.params.addEffects(known, density.density)
                    continue
                }
                val p = e.toPoly(density)
                effects[i] = p
                if (p != null) known += p
                // A tint with no PolyEffect adapts to the sampled backdrop's average colour instead;
                // layer sources never auto-tint.
                else if (!layer && e is Effect.Tint) (autoAlpha ?: FloatArray(src.size).also { autoAlpha = it })[i] = e.alpha
            }
            val chain = if (known.isEmpty()) PolyEffectChain.Empty else PolyEffectChain(known)
            // padding: the backdrop's own if specified, else the chain's outset plus a refract's
            // displacement.
            val padding = if (backdrop.padding.isSpecified) with(density) { backdrop.padding.toPx() }
                else chain.outset + (chain.refract?.let { it.band * it.strength * PAD_PER_REFRACT } ?: 0f)
            // Source id: 1 for the game frame, 0 otherwise.
            val source = if (backdrop.source is BackdropSource.GameFrame) 1 else 0
            // An unspecified fallback is passed as 0.
            val fallback = if (backdrop.fallback != Color.Unspecified) backdrop.fallback.toArgb() else 0
            // Sample when asked to, for an auto-tint, or for an adapting liquid. A layer source
            // samples nothing.
            val sample = !layer && (backdrop.sample || autoAlpha != null || liquid?.auto == true)
            val base = PolyBackdrop(source, chain, backdrop.downscale, padding, sample, fallback)
            return ResolvedBackdrop(backdrop.source, b.left, b.top, b.width, b.height, radius, clip, effects, autoAlpha, base, liquid, region)
        }

        // Average opaque colour of the sampled pixels, or 0 when there are none.
        private fun averageOf(pixels: IntArray): Int {
            if (pixels.isEmpty()) return 0
            var r = 0L; var g = 0L; var b = 0L
            // Source alpha is ignored. The sums use Long so that large pixel counts cannot
            // overflow.
            for (p in pixels) { r += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF }
            val n = pixels.size
            // The result is always opaque. For example, 0xFF000000 and 0xFF0000FF average to
            // 0xFF00007F, because integer division floors 127.5 to 127.
            return 0xFF000000.toInt() or ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or ((b / n).toInt())
        }
    }
}
