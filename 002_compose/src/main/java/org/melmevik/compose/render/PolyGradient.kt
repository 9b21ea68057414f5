package org.melmevik.compose.render

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Description of a gradient fill: the colors, how they're arranged (the kind) and the stop positions.
 * [colorAt] defines each kind's ramp directly (a pixel's position along the gradient, 0..1).
 */
public sealed class PolyGradient {

    public abstract val colors: List<PolyColor>

    /** Stop positions 0..1, one per color; equally spaced when null. */
    public abstract val stops: List<Float>?

    /**
     * Position 0..1 along the gradient for the pixel at (`px`, `py`) in a box whose top-left is
     * (`x`, `y`) and size is `w` × `h`. This is the whole kind definition — each kind's shape below;
     * [colorAt] samples the stops at this value.
     */
    public abstract fun position(px: Float, py: Float, x: Float, y: Float, w: Float, h: Float): Float

    /** True when the gradient's position runs along a straight line (the linear kinds). */
    public open val linear: Boolean get() = false

    /**
     * True when the gradient is a linear (affine) function of position — two stops, no custom stops — so a
     * CPU rasterizer may interpolate its colour across a quad instead of sampling it per pixel.
     */
    public open val affine: Boolean get() = false

    /** ARGB colour of the pixel at (`px`, `py`) in the given box. */
    public fun colorAt(px: Float, py: Float, x: Float, y: Float, w: Float, h: Float): Int =
        sample(position(px, py, x, y, w, h))

    /** Colour at normalized 1D position [t] (0..1), interpolating between the stops. */
    public fun sample(t: Float): Int {
        val c = argbs()
        val n = c.size
        if (n == 0) return 0
        if (n == 1) return c[0]
        val tc = t.coerceIn(0f, 1f)
        val s = stopArray()
        var i = 0
        // The scan stops at n - 2, so s[i + 1] always exists. A t that exactly equals a stop stays
        // in the lower segment. For example, with stops [0, 0.5, 1] and t = 0.75, i becomes 1 and
        // f = 0.5.
        while (i < n - 2 && tc > s[i + 1]) i++
        val a = s[i]
        val bb = s[i + 1]
        // Two equal stops make a zero-width segment. It yields f = 0 (a hard edge at c[i]) instead
        // of dividing by zero.
        val f = if (bb > a) ((tc - a) / (bb - a)).coerceIn(0f, 1f) else 0f
        return lerpArgb(c[i], c[i + 1], f)
    }

    // Cached ARGB for the colour stops. A static gradient keeps one colour set; a live-chroma gradient is
    // re-read at most every CHROMA_REFRESH_NANOS.
    private var argbCache: IntArray? = null
    private var stopCache: FloatArray? = null
    private var chromaAt = 0L

    // True while any stop is live chroma; such colours change over time, so the cache expires after
    // CHROMA_REFRESH_NANOS.
    private var chromaLive = false

    private fun argbs(): IntArray {
        val c = colors
        val cached = argbCache
        if (cached != null && cached.size == c.size && fresh(c, cached)) return cached
        val size = c.size
        // A same-size array is refilled in place, so an array returned earlier also sees the new
        // colours.
        val out = if (cached != null && cached.size == size) cached else IntArray(size)
        var live = false
        for (i in c.indices) {
            val cc = c[i]
            if (cc.chroma) live = true
            out[i] = cc.argb
        }
        chromaLive = live
        if (live) chromaAt = System.nanoTime()
        // The first build leaves version unchanged, so a bitmap assigned before the first colour
        // read still counts as current.
        if (cached != null) version++ // the bound colours changed — dirty the baked ramp/box
        argbCache = out
        return out
    }

    // Valid when every fixed stop's colour is unchanged since the cache, the chroma/fixed mix hasn't flipped,
    // and a live-chroma cache hasn't expired.
    private fun fresh(c: List<PolyColor>, cached: IntArray): Boolean {
        var live = false
        for (i in c.indices) {
            val cc = c[i]
            // Fixed stops are compared colour by colour. Chroma stops are skipped here and only
            // expire by time below.
            if (cc.chroma) live = true else if (cc.rawArgb != cached[i]) return false
        }
        if (live != chromaLive) return false
        // A live-chroma cache is reused for under 33 ms, then re-read.
        return !live || System.nanoTime() - chromaAt < CHROMA_REFRESH_NANOS
    }

    // Generation of the cached colour set; bumped when a rebuild replaces an existing cache, so the baked
    // ramp/box key on this instead of colour identity.
    private var version = 0
    private var rampVersion = 0
    private var boxVersion = 0

    // Baked ramp + 2D texture, cached per gradient instance and rebaked only when the colours change (by
    // version). The sampling aspect (in sixteenths) we bake for is kept alongside.
    private var rampBitmapCache: PolyBitmap? = null
    private var boxBitmapCache: PolyBitmap? = null
    internal var boxAspect = 0

    /** Baked ramp texture, or null when none was set; rebaked when the colours changed. */
    internal var rampBitmap: PolyBitmap?
        get() {
            val b = rampBitmapCache ?: return null
            // Called for its side effect: a colour change bumps version, which forces the rebake
            // below.
            argbs() // refresh the colour cache (may bump `version`)
            // Rebake only when the colour set moved to a new version.
            if (rampVersion == version) return b
            // Dividing by 255 maps pixel 0 to t = 0 and pixel 255 to t = 1, so both end colours
            // appear exactly.
            return this.rasterize(256, 1) { x, _ -> sample(x / 255f) }.also { rampBitmapCache = it; rampVersion = version }
        }
        set(value) { rampBitmapCache = value; rampVersion = version }

    /** Baked 2D texture, or null when none was set; rebaked when the colours changed. */
    internal var boxBitmap: PolyBitmap?
        get() {
            val b = boxBitmapCache ?: return null
            argbs()
            if (boxVersion == version) return b // same version → unchanged since last bake
            // boxAspect is in sixteenths. For example, 32 gives a 2 × 1 sampling box, sampled at
            // pixel centres.
            val aspect = boxAspect / 16f
            return this.rasterize(b.width, b.height) { x, y ->
                colorAt((x + 0.5f) / b.width * aspect, (y + 0.5f) / b.height, 0f, 0f, aspect, 1f)
            }.also { boxBitmapCache = it; boxVersion = version }
        }
        set(value) { boxBitmapCache = value; boxVersion = version }

    // Rasterize this gradient into a w×h RGBA bitmap by sampling [argb] per pixel. Used to bake the ramp
    // (256×1, over sample's 0..1 position) and the 2D texture (w×h, then drawn unit-square).
    private inline fun rasterize(w: Int, h: Int, argb: (x: Int, y: Int) -> Int): PolyBitmap {
        val px = ByteArray(w * h * 4)
        for (y in 0 until h) for (x in 0 until w) {
            val c = argb(x, y)
            val o = (y * w + x) * 4
            // ARGB is reordered to RGBA bytes. toByte keeps the low 8 bits of each shifted
            // channel.
            px[o] = (c shr 16).toByte(); px[o + 1] = (c shr 8).toByte(); px[o + 2] = c.toByte(); px[o + 3] = (c ushr 24).toByte()
        }
        return PolyBitmap(w, h, px)
    }

    internal fun positions(): FloatArray = stopArray()

    // Per-color stop positions 0..1, kept non-decreasing (NaN repeats the previous one); equally spaced where
    // no stop is given. Cached.
    private fun stopArray(): FloatArray {
        stopCache?.let { return it }
        val s = stops
        val n = colors.size
        var prev = 0f
        return FloatArray(n) { i ->
            val raw = s?.getOrNull(i) ?: (i.toFloat() / (n - 1))
            // A stop below the previous one is raised to it, and a NaN stop copies it. With one
            // colour, i / (n - 1) is 0/0 = NaN, so the single stop becomes 0.
            prev = if (raw.isNaN()) prev else raw.coerceIn(prev, 1f)
            prev
        }.also { stopCache = it }
    }

    public data class Linear(
        override val colors: List<PolyColor>,
        override val stops: List<Float>? = null,
        /** Degrees, 0 = horizontal left→right, increasing clockwise in Compose's y-down space. */
        val angle: Float = 0f,
    ) : PolyGradient() {
        // Compose y-down space: a visually-downward direction is +sin.
        private val cosA = cos(Math.toRadians(angle.toDouble()))
        private val sinA = sin(Math.toRadians(angle.toDouble()))
        override val linear: Boolean get() = true

        /**
         * With more than two colours the ramp is piecewise, so it can't be interpolated across a
         * quad.
         */
        override val affine: Boolean get() = colors.size <= 2 && stops == null

        override fun position(px: Float, py: Float, x: Float, y: Float, w: Float, h: Float): Float {
            // Project onto the box-centred gradient line spanned by (dx, dy); cos/sin avoid a tangent's
            // divide-by-zero at 90°.
            val dx = (w / 2f * cosA).toFloat() * 2f
            // The line runs from the box centre minus half of (dx, dy) to the centre plus half.
            // With angle 0 and a box at x = 0, w = 100: dx = 100, sx = 0, and px = 50 gives 0.5.
            val dy = (h / 2f * sinA).toFloat() * 2f
            val len2 = dx * dx + dy * dy
            // A zero-size box has no direction, so every pixel gets the first stop.
            if (len2 <= 0f) return 0f
            val sx = x + w / 2f - dx / 2f
            val sy = y + h / 2f - dy / 2f
            return ((px - sx) * dx + (py - sy) * dy) / len2
        }
    }

    public data class Points(
        override val colors: List<PolyColor>,
        override val stops: List<Float>?,
        val x0: Float,
        val y0: Float,
        val x1: Float,
        val y1: Float,
    ) : PolyGradient() {
        override val linear: Boolean get() = true

        override val affine: Boolean get() = colors.size <= 2 && stops == null

        override fun position(px: Float, py: Float, x: Float, y: Float, w: Float, h: Float): Float {
            val dx = x1 - x0
            val dy = y1 - y0
            val len2 = dx * dx + dy * dy
            // These points are absolute coordinates; the box is ignored. Coincident points give 0
            // everywhere.
            return if (len2 <= 0f) 0f else ((px - x0) * dx + (py - y0) * dy) / len2
        }
    }

    // radial (centre → radius × the box's smaller side), sweep/conic (angle around centre, 0..1).

    public data class Radial(
        override val colors: List<PolyColor>,
        override val stops: List<Float>? = null,
        /** Centre, 0..1 across the box. */
        val centerX: Float = 0.5f,
        val centerY: Float = 0.5f,
        /** Extent as a fraction of the box's smaller side. */
        val radius: Float = 0.5f,
    ) : PolyGradient() {
        override fun position(px: Float, py: Float, x: Float, y: Float, w: Float, h: Float): Float {
            val r = radius * minOf(w, h)
            // A zero or negative radius paints the whole box with the last stop.
            if (r <= 0f) return 1f
            val d = hypot((px - (x + centerX * w)).toDouble(), (py - (y + centerY * h)).toDouble()).toFloat()
            // Distances past r exceed 1 and are clamped to the last stop by sample.
            return d / r
        }
    }

    public data class Sweep(
        override val colors: List<PolyColor>,
        override val stops: List<Float>? = null,
        val centerX: Float = 0.5f,
        val centerY: Float = 0.5f,
    ) : PolyGradient() {
        override fun position(px: Float, py: Float, x: Float, y: Float, w: Float, h: Float): Float {
            val a = atan2((py - (y + centerY * h)).toDouble(), (px - (x + centerX * w)).toDouble()).toFloat()
            // In y-down space the angle grows clockwise from +x. The negative half is wrapped, so
            // a pixel straight above the centre gives -0.25 + 1 = 0.75.
            return (a / (2f * PI.toFloat())).let { if (it < 0f) it + 1f else it }
        }
    }

    /** Convenience factories. */
    public companion object {
        public fun horizontal(vararg colors: PolyColor): Linear = Linear(colors.toList(), angle = 0f)
        public fun vertical(vararg colors: PolyColor): Linear = Linear(colors.toList(), angle = 90f)
        public fun diagonal(vararg colors: PolyColor): Linear = Linear(colors.toList(), angle = 45f)
        public fun radial(vararg colors: PolyColor): Radial = Radial(colors.toList())

        // Raw-argb conveniences.
        public fun horizontal(vararg colors: Int): Linear = horizontal(*colors.map { PolyColor(it) }.toTypedArray())
        public fun vertical(vararg colors: Int): Linear = vertical(*colors.map { PolyColor(it) }.toTypedArray())

        private const val CHROMA_REFRESH_NANOS = 33_000_000L // ≈30 Hz

        // Mix two ARGB colors so a gradient never darkens through the middle. A naive channel lerp of
        // (red, transparent) passes through black (alpha 128 with the RGB collapsing to 0); premultiplied
        // alpha keeps the chroma and only fades the coverage.
        @JvmStatic
        public fun lerpArgb(a: Int, b: Int, t: Float): Int {
            if (a == b) return a
            val aa = a ushr 24
            val ab = b ushr 24
            // The alpha channel (shift 24) is included but is equal at both ends. Each channel is
            // clamped, so t outside 0..1 can't overflow a byte.
            if (aa == ab) { // same alpha: a plain per-channel lerp is already exact
                var out = 0
                for (shift in intArrayOf(0, 8, 16, 24)) {
                    val ca = (a ushr shift) and 0xFF
                    val cb = (b ushr shift) and 0xFF
                    out = out or (((ca + (cb - ca) * t).roundToInt().coerceIn(0, 255)) shl shift)
                }
                return out
            }
            return lerpPremultiplied(a, b, aa, ab, t.coerceIn(0f, 1f))
        }

        private fun lerpPremultiplied(a: Int, b: Int, aa: Int, ab: Int, t: Float): Int {
            val wa = aa * (1f - t)            // premultiplied-alpha weighting
            val wb = ab * t
            val oa = wa + wb                  // resulting alpha (0..255)
            // Both weights are zero, so the result is fully transparent. The RGB of the
            // non-transparent endpoint is kept at alpha 0.
            if (oa <= 0f) return (if (aa == 0) b else a) and 0x00FFFFFF
            var out = oa.roundToInt().coerceIn(0, 255) shl 24
            for (shift in intArrayOf(0, 8, 16)) { // RGB from premultiplied channels, un-premultiplied by `oa`
                val ca = (a ushr shift) and 0xFF
                val cb = (b ushr shift) and 0xFF
                // For example, opaque red to transparent at t = 0.5: wa = 127.5, wb = 0, so red
                // stays 255 and alpha rounds to 128.
                out = out or ((((ca * wa + cb * wb) / oa).roundToInt().coerceIn(0, 255)) shl shift)
            }
            return out
        }
    }
}
