package org.melmevik.compose.minecraft.render.blaze

import androidx.compose.runtime.internal.StabilityInferred
import org.melmevik.compose.host.BackdropSample
import org.melmevik.compose.minecraft.render.EffectParams
import org.melmevik.compose.render.PolyBackdrop
import org.melmevik.compose.render.PolyEffect
import org.melmevik.compose.render.PolyEffectChain

/**
 * One surface's backdrop request in GUI coordinates: bounds, corner radius, padding, slab alpha, the
 * backdrop with its effect chain, and the baked effect params.
 */
@StabilityInferred(parameters = 0)
internal class BackdropSpec(
    val x0: Float, val y0: Float, val x1: Float, val y1: Float,
    val radius: Float,
    /** The padding around the bounds. */
    val pad: Float,
    /** The backdrop slab alpha. */
    val alpha: Float,
    /** The surface's backdrop and effect chain. */
    val backdrop: PolyBackdrop,
    /** The backdrop scale. */
    val scale: Float,
    /** The frost amount. */
    val frost: Float,
    /** An optional clip rectangle (left, top, right, bottom), shifted along with the spec. */
    val clip: FloatArray?,
    /** The packed liquid params block, or null when there is none (see [EffectParams.packLiquid]). */
    val liquid: FloatArray?,
    /** The GUI scale the fields were baked at. */
    val guiScale: Float,
) {

    /**
     * The [BackdropSample.Region] current when this spec was built; copies made by [shifted] and
     * [faded] keep their source's key.
     */
    var sampleKey: BackdropSample.Region? = BackdropSample.current
        /**
         * Copies set this after construction, because the initializer would otherwise take
         * whatever region is current at copy time.
         */
        private set

    /** A copy shifted by [dx]/[dy], converted by this spec's [guiScale], including the clip and liquid params. */
    fun shifted(dx: Int, dy: Int): BackdropSpec {
        // Fields are stored at guiScale, so dx = 3 at guiScale 2 subtracts 6 from x0, x1 and the
        // clip's left and right.
        val ox = dx * guiScale
        val oy = dy * guiScale
        // A new array, so the source's clip is left unchanged; it must hold at least four values.
        val s = clip?.let { floatArrayOf(it[0] - ox, it[1] - oy, it[2] - ox, it[3] - oy) }
        val l = liquid?.let { EffectParams.shiftLiquid(it, ox, oy) }
        // Radius, pad and the other sizes don't depend on position, so they carry over as they
        // are.
        return BackdropSpec(x0 - ox, y0 - oy, x1 - ox, y1 - oy, radius, pad, alpha, backdrop, scale, frost, s, l, guiScale)
            .also { it.sampleKey = sampleKey }
    }

    /** A copy with the backdrop slab alpha scaled by [a]. */
    fun faded(a: Float): BackdropSpec =
        BackdropSpec(x0, y0, x1, y1, radius, pad, alpha * a, backdrop, scale, frost, clip, liquid, guiScale)
            .also { it.sampleKey = sampleKey }

    companion object {
        /** The liquid params block for [l]; see [EffectParams.packLiquid]. */
        fun packLiquid(l: PolyEffect.Liquid, sx: Float, sy: Float, tx: Float, ty: Float, scale: Float): FloatArray =
            EffectParams.packLiquid(l, sx, sy, tx, ty, scale)

        /** Builds a refraction-only spec from the legacy band, refraction, radius and alpha parameters. */
        fun legacy(
            x0: Float, y0: Float, x1: Float, y1: Float, band: Float, refraction: Float, radius: Float,
            scale: Float, alpha: Int, guiScale: Float,
        ): BackdropSpec {
            val bandPx = EffectParams.legacyBand(band, scale)
            val r = EffectParams.legacyRadius(radius, scale)
            // The strength is k over 255, e.g. k = 51 gives 0.2.
            val k = EffectParams.legacyStrength(refraction)
            val chain = PolyEffectChain(
                listOf(PolyEffect.Refract(band = bandPx.toFloat(), strength = k / 255f, dispersion = 0.12f)),
            )
            val backdrop = PolyBackdrop(0, chain, 1, 0f, false, 0)
            val pad = EffectParams.legacyPad(bandPx, k) + 2f
            return BackdropSpec(
                x0 = x0,
                y0 = y0,
                x1 = x1,
                y1 = y1,
                radius = r.toFloat(),
                pad = pad,
                alpha = alpha / 255f,
                backdrop = backdrop,
                scale = 1f,
                frost = 2.5f,
                clip = null,
                liquid = null,
                guiScale = guiScale,
            )
        }
    }
}
