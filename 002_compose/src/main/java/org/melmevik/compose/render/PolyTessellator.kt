package org.melmevik.compose.render

import org.melmevik.compose.mc.McGlyph
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.abs
import kotlin.math.hypot
import androidx.compose.runtime.internal.StabilityInferred
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import org.melmevik.compose.render.PolyGlyphPage.Atlas
import org.melmevik.compose.render.PolyGlyphPage.Face
import org.melmevik.compose.render.PolyGlyphPage.Glyph
import org.melmevik.compose.mc.McGlyphs
import kotlin.collections.ArrayDeque
import kotlin.math.round
import kotlin.ranges.coerceIn
import java.util.Collections
import java.util.IdentityHashMap
import java.util.HashMap
import kotlin.jvm.JvmField
import com.ibm.icu.lang.UCharacter
import com.ibm.icu.lang.UProperty

/**
 * The first sixteen characters match MC_COLORS by index, and the last five have no colour entry.
 */
private val MC_CODES = "0123456789abcdeflrmno"

// Minecraft's own 16-colour text palette, §0-§9 then a-f.
internal val MC_COLORS = intArrayOf(
    0x000000, 0x0000AA, 0x00AA00, 0x00AAAA,
    0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
    0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
    0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
)

/**
 * True for the blend modes where a zero-alpha source still leaves the
 * destination as it was; false for modes 1, 3, 5, 6, 9 and 11.
 */
internal fun zeroSourceKeepsDst(mode: Int): Boolean = when (mode) {
    1,
    3,
    5,
    6,
    9,
    11,
        -> false

    else -> true
}

/** Whether [cp] is an emoji character (the Unicode Emoji property), shown as text or as emoji by its presentation. */
private fun isEmoji(cp: Int): Boolean = UCharacter.hasBinaryProperty(cp, UProperty.EMOJI)

/** Whether [cp] is shown as an emoji by default (Emoji_Presentation), with no U+FE0F selector after it. */
private fun isEmojiPresentation(cp: Int): Boolean = UCharacter.hasBinaryProperty(cp, UProperty.EMOJI_PRESENTATION)

/** Appends ([x], [y]) to the loop being flattened in [cur] and makes it the current point. */
private fun flattenPush(
    size: Ref.IntRef, cur: Ref.ObjectRef<FloatArray>, lastX: Ref.FloatRef, lastY: Ref.FloatRef, x: Float, y: Float,
) {
    if (size.element + 2 > cur.element.size) cur.element = cur.element.copyOf(max(cur.element.size * 2, 8))
    cur.element[size.element++] = x
    cur.element[size.element++] = y
    lastX.element = x
    lastY.element = y
}

/**
 * Flattens a quadratic curve from the current point through control ([cx], [cy]) to ([x], [y]) into
 * the loop being built. [PolyPath] records no curves, so nothing calls this yet.
 */
internal fun flattenQuad(
    size: Ref.IntRef, cur: Ref.ObjectRef<FloatArray>, lastX: Ref.FloatRef, lastY: Ref.FloatRef,
    cx: Float, cy: Float, x: Float, y: Float,
) {
    val sx = lastX.element; val sy = lastY.element
    // About one segment per 4 units of control-polygon length. Legs of 10 and 30 give
    // ceil(40 / 4) = 10 steps, and a tiny curve gets a single straight step. Steps
    // start at 1 because the start point is already in the loop.
    val steps = ceil((hypot(cx - sx, cy - sy) + hypot(x - cx, y - cy)) / 4f).toInt().coerceIn(1, 24)
    for (i in 1..steps) {
        val t = i / steps.toFloat(); val mt = 1f - t
        flattenPush(size, cur, lastX, lastY, mt * mt * sx + 2f * mt * t * cx + t * t * x, mt * mt * sy + 2f * mt * t * cy + t * t * y)
    }
}

/**
 * Flattens a cubic curve from the current point through ([c1x], [c1y]) and ([c2x], [c2y]) to ([x], [y])
 * into the loop being built. [PolyPath] records no curves, so nothing calls this yet.
 */
internal fun flattenCubic(
    size: Ref.IntRef, cur: Ref.ObjectRef<FloatArray>, lastX: Ref.FloatRef, lastY: Ref.FloatRef,
    c1x: Float, c1y: Float, c2x: Float, c2y: Float, x: Float, y: Float,
) {
    val sx = lastX.element; val sy = lastY.element
    val steps = ceil((hypot(c1x - sx, c1y - sy) + hypot(c2x - c1x, c2y - c1y) + hypot(x - c2x, y - c2y)) / 4f).toInt().coerceIn(1, 32)
    for (i in 1..steps) {
        val t = i / steps.toFloat(); val mt = 1f - t
        flattenPush(
            size, cur, lastX, lastY,
            mt * mt * mt * sx + 3f * mt * mt * t * c1x + 3f * mt * t * t * c2x + t * t * t * x,
            mt * mt * mt * sy + 3f * mt * mt * t * c1y + 3f * mt * t * t * c2y + t * t * t * y,
        )
    }
}

public abstract class PolyTessellator : PolyRenderer {

    private class ClipCtx(
        val clip: FloatArray,
        val inner: FloatArray?,
        val rclip: RClip?,
        val mask: Mask?,
        val hole: RClip?
    )

    private class ShadowMask(
        val bitmap: PolyBitmap,
        val slice: Float,
        val extent: Float,
        val width: Float
    )

    protected var state = State(1f, 1f, 0f, 0f, 1f, null, null)

    private val stack = ArrayDeque<State>()

    private val layers = ArrayList<Layer>()

    private var boxes = FloatArray(96)

    private var boxCount = 0

    private var verts = FloatArray(4096)

    private var colors = IntArray(1024)

    private var count = 0

    /**
     * sharedAtlas is read here, during construction, so overrides must not depend on subclass
     * fields.
     */
    private var batchTexture: Any = whiteTexture()

    private var batchPremul = false

    private var batchNearest = false

    private var whiteOnly = true

    /**
     * These empty-bounds sentinels make the first point set both min and max.
     */
    private var minX = Float.MAX_VALUE

    private var minY = Float.MAX_VALUE

    private var maxX = -Float.MAX_VALUE

    private var maxY = -Float.MAX_VALUE

    private var drawBlend = 0

    private var wantBlend = 0

    private var discardFrom = Int.MAX_VALUE

    private var antiAliased = true

    /** Active clip logs, innermost last — log a quad if non-null. */
    private val clipLogs = ArrayList<ClipLog?>()

    private var shading: PolyGradient? = null

    private var shadeGlyph: PolyGlyphPage.Glyph? = null

    private var shadeSx = 1f

    private var shadeSy = 1f

    private var shadeTx = 0f

    private var shadeTy = 0f

    private var shadeX = 0f

    private var shadeY = 0f

    private var shadeW = 0f

    private var shadeH = 0f

    private var ringColors = IntArray(0)

    private var ringPoints = FloatArray(0)

    private val pathProbe = PathKey()

    /**
     * Access-ordered map whose removeEldestEntry drops the least recently used mesh once more than
     * MAX_PATH_MESHES (64) are held.
     */
    private val pathMeshes = PathMeshCache()

    private var recording = false

    private var recXy = FloatArray(256)

    private var recSolid = BooleanArray(128)

    private var recCount = 0

    private var faceSource: PolyGlyphPage.Rasterizer? = null

    private var faceRevision = -1

    private val faceNames = arrayOfNulls<String>(FACE_CACHE)

    private val faceValues = arrayOfNulls<PolyGlyphPage.Face>(FACE_CACHE)

    private var faceNext = 0

    private var runFace: PolyGlyphPage.Face? = null

    private var runAtlas: PolyGlyphPage.Atlas? = null

    private var runFallback: PolyGlyphPage.Face? = null

    private var runFallbackAtlas: PolyGlyphPage.Atlas? = null

    private var runBucket = 0

    private var runOutline = 0f

    private var runRound = false

    private var runLum = -1

    private var runRing = false

    private var mcSource: ((Int) -> McGlyph?)? = null

    private var mcSourceRevision = -1

    private var mcCached: Array<McGlyph?>? = null

    private var mcKnown: BooleanArray? = null

    private var outlineBoxes = FloatArray(64)

    private var snapMcX = true

    private var shearX = 0f

    private var shearBase = 0f

    private var mcSheet: PolyBitmap? = null

    private var mcSheetGlyph: PolyGlyphPage.Glyph? = null

    private val sliceXd = FloatArray(BOX_SELF)

    private val sliceXt = FloatArray(BOX_SELF)

    private val sliceYd = FloatArray(BOX_SELF)

    private val sliceYt = FloatArray(BOX_SELF)

    private val shadowXs = FloatArray(BOX_SELF)

    private val shadowYs = FloatArray(BOX_SELF)

    private val shadowUs = FloatArray(BOX_SELF)

    private val shadowVs = FloatArray(BOX_SELF)

    private var keyScratch = FloatArray(32)

    private var keyTags = ByteArray(32)

    private var keySize = 0

    private val statePool = arrayOfNulls<State>(STATE_POOL)

    private var statePoolSize = 0

    private val rrectProbe = RRectKey()

    /**
     * LRU cache of rounded-rect shapes capped at MAX_RRECT_SHAPES (32).
     */
    private val rrectShapes = RRectShapeCache()

    /**
     * LRU cache of regions capped at MAX_REGIONS (16).
     */
    private val regions = RegionCache()

    private val boxTmp = FloatArray(6)

    private val quadTmp = FloatArray(8)

    private val boundsTmp = FloatArray(4)

    private val rrectBuffers = arrayOfNulls<FloatArray>(34)

    private val uvTmp = FloatArray(2)

    private var whiteUvs = FloatArray(64).also { it.fill(EDGE_EPSILON) }

    private val floatScratch = arrayOfNulls<FloatArray>(8)

    private val intScratch = arrayOfNulls<IntArray>(7)

    // Corners of the quad being emitted: position, texture coordinate and colour.
    private val qx = FloatArray(16)

    private val qy = FloatArray(16)

    private val qu = FloatArray(4)

    private val qv = FloatArray(4)

    private val qc = IntArray(4)

    private var qn = 0

    private val wx = FloatArray(4)

    private val wy = FloatArray(4)

    private val wu = FloatArray(4)

    private val wv = FloatArray(4)

    private val wc = IntArray(4)

    private val warpPt = FloatArray(2)

    private var textFill: PolyImageFill? = null

    private var fillSx = 1f

    private var fillSy = 1f

    private var fillTx = 0f

    private var fillTy = 0f

    private val polyPool = ArrayList<Poly>()

    private var polyUsed = 0

    private val clipA = ArrayList<Poly>()

    private val clipB = ArrayList<Poly>()

    private val cornerCols = ArrayList<Poly>(3)

    // Work lists for the clip, hole, region and mask cuts of one polygon.
    private val cutWork = ArrayList<Poly>()

    private val cutNext = ArrayList<Poly>()

    private val holeBand = ArrayList<Poly>()

    private val holeBandNext = ArrayList<Poly>()

    // Smallest and largest value of a linear function over a polygon's corners, from range().
    private val cutRange = FloatArray(2)

    private var lastMask: ShadowMask? = null

    private var lastMaskR = -1

    private var lastMaskQ = -1

    protected abstract fun submit(
        texture: Any,
        premultiplied: Boolean,
        nearest: Boolean,
        verts: FloatArray,
        colors: IntArray,
        bounds: FloatArray
    )

    protected abstract fun bitmapTexture(bitmap: PolyBitmap): Any

    protected open val cpuOnly: Boolean get() = false

    protected open val sharedAtlas: Boolean get() = true

    private fun whiteTexture(): Any =
        if (sharedAtlas) PolyGlyphPage.pages[0] else PolyGlyphPage.cpuWhite()

    /**
     * Without a shared atlas, bitmaps get no atlas glyph.
     */
    private fun atlasBitmap(b: PolyBitmap): PolyGlyphPage.Glyph? =
        if (sharedAtlas) PolyGlyphPage.bitmap(b) else null

    protected open val layered: Boolean get() = false

    protected open fun layerMark(): Any = Unit

    protected open fun layer(mark: Any, alpha: Float) {
    }

    protected open fun layer(
        mark: Any, alpha: Float, chain: PolyEffectChain,
        x0: Float, y0: Float, x1: Float, y1: Float,
        radius: Float, scale: Float
    ) {
        // By default the effect chain, bounds, radius and scale are ignored and the plain layer is
        // used.
        layer(mark, alpha)
    }

    protected open fun fade(mark: Any, alpha: Float): Boolean = false

    /**
     * With discardFrom at Int.MAX_VALUE, discarding stays false until discardFrom is lowered.
     */
    private val discarding: Boolean get() = stack.size >= discardFrom

    protected val blendMode: Int get() = drawBlend

    protected open fun blendSupported(mode: Int): Boolean = mode == 0

    protected open fun layerBlendSupported(mode: Int): Boolean = mode == 0

    override fun antiAlias(enabled: Boolean) {
        antiAliased = enabled
    }

    override fun blend(mode: Int): Boolean {
        val supported = blendSupported(mode)
        // An unsupported mode falls back to 0, and the caller is told through the false return.
        wantBlend = if (supported) mode else 0
        return supported
    }

    /** Switches the draw blend mode to the wanted one, flushing the batch first. */
    private fun applyBlend() {
        val m = wantBlend
        if (m == drawBlend) return
        // Quads already batched must be submitted under the old blend mode before it changes.
        flush()
        // A blend change cannot be replayed from a clip log, so the log is marked impure.
        clipImpure()
        drawBlend = m
        if (m != 0) {
            // Only the innermost layer is marked. Mode 0 never sets the mark.
            layers.lastOrNull()?.blended = true
        }
    }

    /** Whether a draw of [color] would leave the target unchanged. */
    private fun invisible(color: Int): Boolean =
        color ushr 24 == 0 && (discarding || zeroSourceKeepsDst(wantBlend))

    internal fun clipLogPush(open: Boolean): Any? {
        val clip = state.clip
        // A null entry is still pushed so that every clipLogPop removes exactly its own push.
        val log = if (open && clip != null && state.rot == null) ClipLog(clip) else null
        clipLogs.add(log)
        return log
    }

    internal fun clipLogPop() {
        // Popping with no log active does nothing.
        if (clipLogs.isNotEmpty()) {
            clipLogs.removeAt(clipLogs.lastIndex)
        }
    }

    internal fun clipLogStart(): Int {
        val log = clipLogs.lastOrNull() ?: return -1
        log.begin(batchTexture, batchPremul, batchNearest)
        // This is the index of the begin event just added, or -1 when no log is active.
        return log.size - 1
    }

    internal fun clipLogEnd(): Int = clipLogs.lastOrNull()?.size ?: -1

    /** True when no event of [log] in [from, to) is impure and [captured] can be recut. */
    internal fun clipLogReady(log: Any, captured: Any, from: Int, to: Int): Boolean {
        val l = log as ClipLog
        // A from of -1 comes from clipLogStart when no log is active, and it fails here.
        if (from >= 0 && to >= from && recuttable(captured)) {
            for (k in from until to) {
                if (l.events[k] == CLIP_IMPURE) return false
            }
            return true
        }
        return false
    }

    private fun clipImpure() {
        clipLogs.lastOrNull()?.event(CLIP_IMPURE)
    }

    /** Records the current quad into [log] with its clip context, or marks the log impure. */
    private fun logQuad(log: ClipLog, rotated: Boolean) {
        val s = state
        val clip = s.clip
        // Only unrotated quads under a clip and outside a region can be replayed. Anything else
        // makes the log impure.
        if (!rotated && clip != null && s.region == null) {
            var ctx = log.last
            // Contexts are compared by identity, so a new ClipCtx is made only when one of the
            // clip arrays is a different object.
            if (ctx == null || ctx.clip !== clip || ctx.rclip !== s.rclip || ctx.mask !== s.mask ||
                ctx.hole !== s.hole
            ) {
                // The entry clip needs no narrowing. Any other clip must already be in log.inner,
                // otherwise the log becomes impure and this quad is not recorded.
                val inner = if (clip === log.entry) {
                    null
                } else {
                    log.inner[clip] ?: run {
                        log.event(CLIP_IMPURE)
                        return
                    }
                }
                ctx = ClipCtx(clip, inner, s.rclip, s.mask, s.hole)
                log.last = ctx
            }
            val n = log.quadCount
            // Arrays grow together by doubling and keep a 1:4:16 ratio of contexts, colours and
            // floats per quad. At 8 quads ctxs grows to 16, colors to 64 and quads to 256. This
            // relies on the arrays already being in that ratio.
            if (n == log.ctxs.size) {
                log.ctxs = log.ctxs.copyOf(n * 2)
                log.colors = log.colors.copyOf(n * 8)
                log.quads = log.quads.copyOf(n * 32)
            }
            val q = log.quads
            for (i in 0 until 4) {
                // Each quad takes 16 floats, four corners of x, y, u, v. For quad 2, corner 3
                // starts at 32 + 12 = 44.
                val o = n * 16 + i * 4
                q[o] = qx[i]
                q[o + 1] = qy[i]
                q[o + 2] = qu[i]
                q[o + 3] = qv[i]
                log.colors[n * 4 + i] = qc[i]
            }
            log.ctxs[n] = ctx
            log.quadCount = n + 1
            // A quad event is its index, zero or more, so it can never be mistaken for the
            // negative CLIP_* codes.
            log.event(n)
            return
        }
        log.event(CLIP_IMPURE)
    }

    /** The [entry] clip, narrowed by [inner] shifted by ([dx], [dy]) unless [clip] is the log's entry. */
    private fun movedClip(
        log: ClipLog,
        clip: FloatArray,
        inner: FloatArray?,
        entry: FloatArray,
        dx: Float,
        dy: Float
    ): FloatArray {
        // The result can be empty. Inner [0,0,10,10] shifted by dx 20 inside entry [0,0,15,15]
        // gives left 20 and right 15.
        if (clip !== log.entry && inner != null) {
            return floatArrayOf(
                max(inner[0] + dx, entry[0]),
                max(inner[1] + dy, entry[1]),
                min(inner[2] + dx, entry[2]),
                min(inner[3] + dy, entry[3])
            )
        }
        // This returns the entry array itself, not a copy, so callers must not write to it.
        return entry
    }

    companion object {

        private const val MAX_FADE_DRAWS = 16

        private const val STATE_POOL = 32

        private const val BOX = 6

        private const val BOX_SELF = 4

        private const val BOX_BLEND = 5

        private const val DEFAULT_MITER_LIMIT = 4.0f

        private const val KEY_EXACT: Byte = 0

        private const val KEY_X: Byte = 1

        private const val KEY_Y: Byte = 2

        private const val KEY_CX: Byte = 3

        private const val KEY_CY: Byte = 4

        /**
         * Clip log event codes are negative so they share the events array with quad indices,
         * which start at 0.
         */
        private const val CLIP_FLUSH = -1

        private const val CLIP_DRAW = -2

        private const val CLIP_IMPURE = -3

        private const val CLIP_BEGIN = -4

        private const val MAX_PATH_MESHES = 64

        private const val MAX_PATH_MESH_VERTICES = 16384

        private const val ALIGN_EPSILON = 0.001f

        private const val MAX_REGIONS = 16

        private const val SIDE_TOP = 0

        private const val SIDE_RIGHT = 1

        private const val SIDE_BOTTOM = 2

        private const val SIDE_LEFT = 3

        private const val SIDE_CUT = 4

        private const val CAMERA_UNIT = 72.0f

        private const val MIN_W = 0.05f

        private const val WARP_FLAT = 1.002f

        private const val WARP_STEP = 24.0f

        private const val FILL_STEP = 12.0f

        private const val MAX_WARP = 8

        private const val CULL_PAD = 2.0f

        private const val MAX_RRECT_SHAPES = 32

        private const val TEXT_ASCENT_REACH = 3.0f

        private const val TEXT_DESCENT_REACH = 2.0f

        private const val MC_LINE_REACH = 16.0f

        private const val MC_LINE_HEIGHT = 9.0f

        private const val MC_TEXEL_EPSILON = 0.001f

        private const val NEAREST_TIE_BIAS = 0.00390625f

        private const val STRICT_EDGE_EPSILON = 1e-5f

        private const val STRICT_CENTER_EPSILON = 0.002f

        private const val EDGE_EPSILON = 0.001953125f

        private val NONE = FloatArray(0)

        private val NO_SAFE = floatArrayOf(0f, 0f, -1f, -1f, 0f, 0f, -1f, -1f)

        const val FALLBACK_FONT = "unifont"

        private val cornerTrigs = arrayOfNulls<FloatArray>(17)

        private val ramps: MutableMap<Pair<List<PolyColor>, List<Float>?>, PolyBitmap> = lru(64)

        /**
         * Entries are kept in access order, and boxBytes tracks their size against BOX_BYTES.
         */
        private val boxRasters = LinkedHashMap<BoxKey, PolyBitmap>(16, 0.75f, true)

        private var boxBytes = 0L

        private val masks: MutableMap<Long, ShadowMask> = lru(32)

        private val mcOutlines = arrayOf<MutableMap<String, FloatArray>>(lru(256), lru(256))

        /**
         * Volatile so a revision written on one thread is seen by others.
         */
        @Volatile
        private var mcOutlinesRevision = -1

        @Volatile
        private var mcCpu = McCpuCache(-1)

        private val mcCpuLock = Any()

        private const val FACE_CACHE = 4

        private const val MC_PUNCH = -16777216

        private const val MC_GLYPH_CACHE = 2048

        private const val MAX_CORNER_SEGMENTS = 16

        private const val RRECT_SLOTS = 2

        private const val MC_FACE = "minecraft"

        private const val MC_BOLD_FACE = "minecraft-bold"

        private val mcRasters = HashMap<Pair<PolyGlyphPage.Face, Int>, PolyGlyphPage.Raster?>()

        /**
         * One map per index. Keys are held weakly, so an entry goes once its key is collected.
         */
        private val mcInks: Array<MutableMap<Any, McInk?>> = Array(2) { WeakHashMap<Any, McInk?>() }

        private const val MC_GRID = 2

        private const val MC_RUN_MASK = 2097151

        private const val MIN_BOX_SIDE = 16

        private const val MAX_BOX_SIDE = 512

        private const val BOX_BYTES = 8388608L

        private const val MAX_MASK_SIGMA = 6.0f

        private const val HOLE_STEPS = 5

        private class McInk(val left: Int, val top: Int, val rows: Array<IntArray>)

        /**
         * Rounds a growing size up to a multiple of 64 and never shrinks it, so small increases
         * don't reallocate each time: current 200, needed 100 gives 200; current 64, needed 100
         * gives 128.
         */
        fun layerTargetSize(current: Int, needed: Int): Int =
            if (current >= needed) current else (needed + 63) / 64 * 64

        private fun length(x: Float, y: Float): Float = sqrt(x.toDouble() * x + y.toDouble() * y).toFloat()

        /** True when the loop turns one way only and its x direction flips at most twice. */
        internal fun isConvexLoop(p: FloatArray, n: Int): Boolean {
            // Skips leading zero-length edges; a loop whose points all coincide is not convex.
            var start = 0
            while (start < n && p[start * 2] == p[(start + 1) % n * 2] &&
                p[start * 2 + 1] == p[(start + 1) % n * 2 + 1]
            ) start++
            if (start == n) return false
            var px = p[(start + 1) % n * 2] - p[start * 2]
            var py = p[(start + 1) % n * 2 + 1] - p[start * 2 + 1]
            var dirX = px
            var flips = 0
            var turn = 0f
            // Runs n steps from the first edge with length, so the last step compares the closing
            // edge back to that first edge.
            for (k in 1..n) {
                val a = (start + k) % n
                val b = (a + 1) % n
                val ex = p[b * 2] - p[a * 2]
                val ey = p[b * 2 + 1] - p[a * 2 + 1]
                // Zero-length edges carry no direction.
                if (ex != 0f || ey != 0f) {
                    val cross = px * ey - py * ex
                    if (cross == 0f) {
                        // Collinear edges that reverse direction fold the loop back on itself.
                        if (px * ex + py * ey < 0f) return false
                    } else if (turn == 0f) {
                        turn = cross
                    } else if ((cross > 0f) != (turn > 0f)) {
                        return false
                    }
                    if (ex != 0f) {
                        // The x direction of a convex loop changes sign at most twice; vertical
                        // edges are skipped so they don't count as a change.
                        if (dirX != 0f && (ex > 0f) != (dirX > 0f)) flips++
                        dirX = ex
                    }
                    px = ex
                    py = ey
                }
            }
            // A loop whose edges are all collinear never sets a turn and is not convex.
            return turn != 0f && flips <= 2
        }

        /** Cached cos/sin pairs for the four quarter arcs of a rounded rect with [segs] segments each. */
        private fun cornerTrig(segs: Int): FloatArray =
            cornerTrigs[segs] ?: FloatArray(4 * (segs + 1) * 2).also { t ->
                var k = 0
                for (corner in 0 until 4) {
                    // The four arcs start at PI, 1.5 PI, 2 PI and 2.5 PI, each a quarter turn, so
                    // the cache holds segs + 1 cos/sin pairs per corner.
                    val start = PI.toFloat() * (1f + corner * 0.5f)
                    for (i in 0..segs) {
                        val a = start + (PI / 2).toFloat() * i / segs
                        t[k++] = cos(a)
                        t[k++] = sin(a)
                    }
                }
                cornerTrigs[segs] = t
            }

        private fun <K, V> lru(max: Int): MutableMap<K, V> =
            Collections.synchronizedMap(object : LinkedHashMap<K, V>(16, 0.75f, true) {
                // With access order, reads refresh an entry and the least recently used one is
                // dropped once there are more than max entries.
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > max
            })

        private fun mcOutlineRects(
            r: PolyGlyphPage.Rasterizer,
            line: String,
            literal: Boolean,
            shared: Boolean,
            standIns: IntArray?,
            from: Int,
        ): FloatArray {
            if (!shared) return mcCpuOutlineRects(r, line, literal, standIns, from)
            if (standIns != null) return mcOutline(r, line, literal, standIns, from, mcRasters, mcInks)
            val revision = FontManager.revision
            // A font change invalidates every cached outline.
            if (revision != mcOutlinesRevision) {
                for (m in mcOutlines) m.clear()
                mcOutlinesRevision = revision
            }
            return mcOutlines[if (literal) 1 else 0].getOrPut(line) {
                mcOutline(r, line, literal, null, 0, mcRasters, mcInks)
            }
        }

        private fun mcCpuCache(): McCpuCache {
            val revision = FontManager.revision
            // Fast path without the lock: a cache at or past the font revision is returned as is.
            mcCpu.let { if (it.revision >= revision) return it }
            synchronized(mcCpuLock) {
                val c = mcCpu
                // Checked again under the lock so that only one thread replaces the cache for a
                // newer revision; the replacement starts out empty.
                if (c.revision < revision) {
                    return McCpuCache(revision).also { mcCpu = it }
                }
                return c
            }
        }

        private fun mcCpuOutlineRects(
            r: PolyGlyphPage.Rasterizer,
            line: String,
            literal: Boolean,
            standIns: IntArray?,
            from: Int,
        ): FloatArray {
            val c = mcCpuCache()
            if (standIns != null) return mcOutline(r, line, literal, standIns, from, c.rasters, c.inks)
            val outlines = c.outlines[if (literal) 1 else 0]
            outlines[line]?.let { return it }
            val rects = mcOutline(r, line, literal, null, 0, c.rasters, c.inks)
            // If another thread stored this line first, its array is returned, so every caller
            // shares one outline per line.
            return outlines.putIfAbsent(line, rects) ?: rects
        }

        /** Samples the glyph's alpha at twice its size into a coverage raster. */
        private fun mcRaster(g: McGlyph): PolyGlyphPage.Raster? {
            val b = g.bitmap ?: return null
            val w = (g.width * 2).roundToInt()
            val h = (g.height * 2).roundToInt()
            if (w > 0 && h > 0) {
                // Samples at pixel centres and clamps to the bitmap; byte 3 of each 4-byte pixel
                // is alpha.
                val coverage = ByteArray(w * h) { i ->
                    val sx = ((g.u0 + (g.u1 - g.u0) * (i % w + 0.5f) / w) * b.width).toInt()
                        .coerceIn(0, b.width - 1)
                    val sy = ((g.v0 + (g.v1 - g.v0) * (i / w + 0.5f) / h) * b.height).toInt()
                        .coerceIn(0, b.height - 1)
                    b.pixels[(sy * b.width + sx) * 4 + 3]
                }
                return PolyGlyphPage.Raster(0, ((g.top - 7f) * 2).roundToInt(), w, h, coverage)
            }
            return null
        }

        /** Grows the raster's ink by [grow] pixels, sheared for italics, and returns it as row runs. */
        private fun mcInk(g: PolyGlyphPage.Raster, italic: Boolean): McInk? {
            if (g.w > 0 && g.h > 0) {
                val grow = 2
                val lean = IntArray(g.h) { y ->
                    if (italic) ((1f - 0.25f * ((14 + g.offY + y + 0.5f) / 2)) * 2).roundToInt() else 0
                }
                // lo is the smallest shift minus grow, so no ink lands at a negative x. With no
                // lean and g.w 10, lo is -2 and w is 14.
                val lo = lean.min() - grow
                val w = g.w + lean.max() + grow - lo
                val h = g.h + 2 * grow
                val grown = BooleanArray(w * h)
                for (py in 0 until g.h) {
                    for (px in 0 until g.w) {
                        // Coverage of 128 or more counts as ink.
                        if ((g.coverage[py * g.w + px].toInt() and 0xff) >= 128) {
                            val x = px + lean[py] - lo - grow
                            // Each ink pixel fills a 5 by 5 square, which grows the ink by 2
                            // pixels on every side.
                            for (y in py..py + 2 * grow) {
                                grown.fill(true, y * w + x, y * w + x + 2 * grow + 1)
                            }
                        }
                    }
                }
                val rows = Array(h) { y ->
                    val runs = ArrayList<Int>()
                    var x = 0
                    while (x < w) {
                        if (!grown[y * w + x]) {
                            x++
                            continue
                        }
                        val start = x
                        while (x < w && grown[y * w + x]) x++
                        runs.add(start + lo + g.offX)
                        runs.add(x + lo + g.offX)
                    }
                    runs.toIntArray()
                }
                return McInk(lo + g.offX, g.offY - grow, rows)
            }
            return null
        }

        /**
         * The outline of Minecraft-styled text, as rectangles merged from the glyphs' ink runs
         * and the underline/strike bands, returned as flat left,top,right,bottom values.
         */
        private fun mcOutline(
            r: PolyGlyphPage.Rasterizer,
            text: String,
            literal: Boolean,
            standIns: IntArray?,
            from: Int,
            rasters: MutableMap<Pair<PolyGlyphPage.Face, Int>, PolyGlyphPage.Raster?>,
            inkCaches: Array<MutableMap<Any, McInk?>>,
        ): FloatArray {
            val inks = ArrayList<McInk>()
            val at = ArrayList<Int>()
            val effects = ArrayList<Int>() // x0,y0,x1,y1 underline/strike boxes
            for ((ln, line) in text.lines().withIndex()) {
                val lineTop = ln * 9
                // Layout is in half-pixel units: lines are 9 pixels apart and the baseline sits 7
                // below the line top. Every value is doubled here and halved again in emit.
                val baseline = (lineTop + 7) * 2
                fun place(g: McInk?, x: Float) {
                    if (g == null) return
                    inks += g
                    at += (x * 2f).roundToInt()
                    at += baseline
                }
                var bold = false
                var italic = false
                var under = false
                var strike = false
                var pen = 0f
                var i = 0
                while (i < line.length) {
                    val at0 = from + i
                    val cp = line.codePointAt(i)
                    i += Character.charCount(cp)
                    if (!literal && cp == '§'.code && i < line.length) {
                        // Index into the formatting codes: 0–15 are colours and 17 is reset, and
                        // all of these clear the styles. A code not in the list is consumed and
                        // ignored, and a trailing '§' with nothing after it is drawn as a glyph.
                        when ("0123456789abcdeflrmno".indexOf(line[i++].lowercaseChar())) {
                            in 0..15, 17 -> { bold = false; italic = false; under = false; strike = false }
                            16 -> bold = true
                            18 -> strike = true
                            19 -> under = true
                            20 -> italic = true
                        }
                        continue
                    }
                    val start = pen
                    // The band spans from the pen before this glyph to the pen after it.
                    fun effect(top: Float) {
                        effects += (start * 2f).roundToInt()
                        effects += ((lineTop + top) * 2f).roundToInt()
                        effects += (pen * 2f).roundToInt()
                        effects += ((lineTop + top + 1f) * 2f).roundToInt()
                    }
                    val iC = if (italic) 1 else 0
                    val rg = McGlyphs.source?.invoke(cp)
                    if (rg != null) {
                        val glyph = if (standIns != null && standIns[at0] != 0) {
                            McGlyphs.source?.invoke(standIns[at0]) ?: rg
                        } else {
                            rg
                        }
                        // Upright and italic ink are cached separately, since the same glyph
                        // rasterises differently in each.
                        val ink = inkCaches[iC].getOrPut(glyph) { mcRaster(glyph)?.let { mcInk(it, italic) } }
                        place(ink, pen)
                        if (bold) place(ink, pen + rg.offset)
                        pen += rg.advance + if (bold) rg.boldAdvance else 0f
                    } else {
                        val main = r.face(if (bold) "minecraft-bold" else "minecraft")
                        val face: PolyGlyphPage.Face
                        val em: Float
                        if (main != null && main.glyph(cp) != 0) {
                            face = main
                            em = 10f
                        } else {
                            // With no fallback face the code point is dropped without advancing
                            // the pen or drawing its underline or strike.
                            face = r.face("unifont") ?: continue
                            em = 8f
                        }
                        val id = face.glyph(cp)
                        val ink = rasters.getOrPut(face to id) { face.raster(id, em * 2) }?.let { inkCaches[iC].getOrPut(it) { mcInk(it, italic) } }
                        place(ink, pen)
                        pen += face.advance(id) * em
                    }
                    if (under) effect(8f)
                    if (strike) effect(3.5f)
                }
            }
            if (inks.isEmpty() && effects.isEmpty()) return FloatArray(0)
            // Pads the underline and strike bands by one pixel on each side.
            val grow = 2
            // Bounds, then one packed (row, start, end) run per row span + the effect bands.
            var minX = Int.MAX_VALUE
            var minY = Int.MAX_VALUE
            var maxY = Int.MIN_VALUE
            var runs = 0
            for (id in inks.indices) {
                val g = inks[id]
                minX = minOf(minX, at[id * 2] + g.left)
                minY = minOf(minY, at[id * 2 + 1] + g.top)
                maxY = maxOf(maxY, at[id * 2 + 1] + g.top + g.rows.size)
                for (row in g.rows) runs += row.size / 2
            }
            for (i in effects.indices step 4) {
                minX = minOf(minX, effects[i] - grow)
                minY = minOf(minY, effects[i + 1] - grow)
                maxY = maxOf(maxY, effects[i + 3] + grow)
                // Counts one run per row of the padded band. Boxes skipped below leave this count
                // too high, which is why only the first n entries are sorted.
                runs += effects[i + 3] - effects[i + 1] + grow * 2
            }
            val packed = LongArray(runs)
            var n = 0
            fun run(y: Int, s: Int, e: Int) {
                // Packs one run as row in bits 42 and up, start in bits 21–41 and end in bits
                // 0–20, all relative to the minimum, so each offset must stay below 2^21
                // half-pixels. Sorting the longs orders runs by row, then start, then end; e.g.
                // row 3, start 5, end 9 packs to (3 shl 42) or (5 shl 21) or 9.
                packed[n++] = ((y - minY).toLong() shl 42) or ((s - minX).toLong() shl 21) or (e - minX).toLong()
            }
            for (id in inks.indices) {
                val g = inks[id]
                val x0 = at[id * 2]
                val y0 = at[id * 2 + 1] + g.top
                for (gy in g.rows.indices) {
                    val row = g.rows[gy]
                    for (i in 0 until row.size step 2) {
                        run(y0 + gy, x0 + row[i], x0 + row[i + 1])
                    }
                }
            }
            for (i in effects.indices step 4) { // x0,y0,x1,y1 axis-aligned boxes: just rows
                if (effects[i + 2] <= effects[i] || effects[i + 3] <= effects[i + 1]) continue
                for (y in effects[i + 1] - grow until effects[i + 3] + grow) {
                    run(y, effects[i] - grow, effects[i + 2] + grow)
                }
            }
            packed.sort(0, n)
            // Merge each row's runs into maximal runs; a run equal to one of the previous row
            // continues its rectangle, every other open rectangle is closed at this row.
            var out = FloatArray(64)
            var ov = 0
            fun emit(s: Int, e: Int, top: Int, bottom: Int) {
                if (ov + 4 > out.size) out = out.copyOf(out.size * 2)
                out[ov++] = (minX + s) / 2f
                out[ov++] = (minY + top) / 2f
                out[ov++] = (minX + e) / 2f
                out[ov++] = (minY + bottom) / 2f
            }
            var prev = IntArray(48) // the previous row's runs as flat (start,end,openTop)
            var cur = IntArray(48)
            var np = 0
            var i = 0
            // Runs one row past the last ink row so every rectangle still open is closed there.
            for (y in 0..maxY - minY) {
                var j = 0
                var nc = 0
                while (i < n && (packed[i] ushr 42).toInt() == y) {
                    val s = (packed[i] ushr 21).toInt() and MC_RUN_MASK
                    var e = (packed[i++] and MC_RUN_MASK.toLong()).toInt()
                    // Folds the following runs of the same row that overlap or touch this one into
                    // a single run.
                    while (i < n && (packed[i] ushr 42).toInt() == y &&
                        (packed[i] ushr 21).toInt() and MC_RUN_MASK <= e) e = maxOf(e, (packed[i++] and MC_RUN_MASK.toLong()).toInt())
                    // Previous-row runs starting left of this run cannot continue, so they are
                    // closed with this row as their exclusive bottom.
                    while (j < np && prev[j * 3] < s) {
                        emit(prev[j * 3], prev[j * 3 + 1], prev[j * 3 + 2], y)
                        j++
                    }
                    // Only an identical start and end continues a rectangle and keeps its original
                    // top; anything else starts a new one at this row.
                    val top = if (j < np && prev[j * 3] == s && prev[j * 3 + 1] == e) prev[j++ * 3 + 2] else y
                    if (nc * 3 + 3 > cur.size) cur = cur.copyOf(cur.size * 2)
                    cur[nc * 3] = s; cur[nc * 3 + 1] = e; cur[nc * 3 + 2] = top; nc++
                }
                while (j < np) {
                    emit(prev[j * 3], prev[j * 3 + 1], prev[j * 3 + 2], y)
                    j++
                }
                // Swaps the buffers so each row reuses the arrays instead of allocating.
                val t = prev; prev = cur; cur = t; np = nc
            }
            return out.copyOf(ov)
        }

        private fun bitmapOf(w: Int, h: Int, argb: (Int, Int) -> Int): PolyBitmap {
            val px = ByteArray(w * h * 4)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val c = argb(x, y)
                    val o = (y * w + x) * 4
                    // Writes each ARGB int as R, G, B, A bytes, row-major.
                    px[o] = (c shr 16).toByte()
                    px[o + 1] = (c shr 8).toByte()
                    px[o + 2] = c.toByte()
                    px[o + 3] = (c ushr 24).toByte()
                }
            }
            return PolyBitmap(w, h, px)
        }

        private fun ramp(g: PolyGradient): PolyBitmap =
            g.rampBitmap ?: ramps.getOrPut(g.colors to g.stops) {
                // Takes 256 samples over x / 255, so the first and last pixels hit positions 0 and
                // 1 exactly.
                bitmapOf(256, 1) { x, y -> rampSample(g, x, y) }
            }.also { g.rampBitmap = it }

        // Next power of two of the pixel size, between 16 and 512.
        private fun boxSide(px: Float): Int {
            val n = if (px > 0f) ceil(minOf(px, MAX_BOX_SIDE.toFloat())).toInt().coerceIn(MIN_BOX_SIDE, MAX_BOX_SIDE) else MIN_BOX_SIDE
            // Rounds up to a power of two: 100 gives 128, while 16 and 512 stay as they are. Zero,
            // negative or NaN sizes give 16.
            return Integer.highestOneBit(n - 1) shl 1
        }

        private fun boxRaster(g: PolyGradient, aspect: Float, pw: Float, ph: Float): PolyBitmap {
            // Aspect is quantised to sixteenths and clamped, so 1.5 becomes 24 and the usable
            // range is 1/16 to 64.
            val q = (aspect * 16f).roundToInt().coerceIn(1, 1024)
            val w = boxSide(pw)
            val h = boxSide(ph)
            g.boxBitmap?.let {
                if (g.boxAspect == q && it.width == w && it.height == h) return it
            }
            return boxRaster(BoxKey(g, q, w, h)).also {
                g.boxBitmap = it
                g.boxAspect = q
            }
        }

        /**
         * The lock covers only the map and the byte count, and the raster is built outside it. Two
         * threads may therefore build the same key; the later put replaces the earlier one and its
         * bytes are subtracted.
         */
        private fun boxRaster(key: BoxKey): PolyBitmap {
            synchronized(boxRasters) {
                boxRasters[key]?.let { return it }
            }
            val g = key.gradient
            val a = key.aspect / 16f
            val w = key.w
            val h = key.h
            // Samples at pixel centres.
            val made = bitmapOf(w, h) { x, y -> boxRasterColor(g, w, a, h, x, y) }
            synchronized(boxRasters) {
                boxRasters.put(key, made)?.let { boxBytes -= it.pixels.size }
                boxBytes += made.pixels.size
                val eldest = boxRasters.values.iterator()
                // Evicts in insertion order until the total is at most 8 MiB, always keeping at
                // least one entry.
                while (boxBytes > BOX_BYTES && boxRasters.size > 1) {
                    boxBytes -= eldest.next().pixels.size
                    eldest.remove()
                }
            }
            return made
        }

        private fun shadowMask(rPx: Int, sigmaQ: Int): ShadowMask {
            // The downscale factor is sigmaQ / 12 rounded up, at least 1; e.g. rPx 20 and sigmaQ
            // 30 give d = 3, rT = 7, qT = 10.
            val d = maxOf(1, ceil(sigmaQ / 2f / 6f).toInt())
            val rT = (rPx.toFloat() / d).roundToInt()
            val qT = maxOf(1, (sigmaQ.toFloat() / d).roundToInt())
            // The key packs rT above bit 32, qT in bits 16–31 and d in the low 16 bits.
            return masks.getOrPut((rT.toLong() shl 32) or (qT.toLong() shl 16) or d.toLong()) {
                shadowMask(rT, qT, d)
            }
        }

        private class McCpuCache(val revision: Int) {
            val outlines = arrayOf(lru<String, FloatArray>(256), lru<String, FloatArray>(256))
            val rasters = java.util.Collections.synchronizedMap(HashMap<Pair<PolyGlyphPage.Face, Int>, PolyGlyphPage.Raster?>())
            val inks: Array<MutableMap<Any, McInk?>> = Array(2) { java.util.Collections.synchronizedMap(WeakHashMap<Any, McInk?>()) }
        }

        private fun shadowMask(r: Int, sigmaHalf: Int, scale: Int): ShadowMask {
            val s = sigmaHalf / 2f
            val e = kotlin.math.ceil(s * 3f).toInt()
            // The rounded rect is padded by e on each side so the blur tail fits inside the
            // bitmap.
            val core = 2 * (r + e) + 1
            val m = core + 2 * e
            val cov = FloatArray(m * m)
            val c0 = e.toFloat(); val c1 = (e + core).toFloat(); val rr = r.toFloat()
            for (y in 0 until m) for (x in 0 until m) {
                val px = x + 0.5f; val py = y + 0.5f
                val qx = max(max(c0 + rr - px, px - (c1 - rr)), 0f)
                val qy = max(max(c0 + rr - py, py - (c1 - rr)), 0f)
                // Inside a corner square, distance is to the corner arc; elsewhere it is the
                // signed distance to the nearest edge, negative inside.
                val d = if (qx > 0f && qy > 0f) {
                    hypot(qx.toDouble(), qy.toDouble()).toFloat() - rr
                } else -min(min(px - c0, c1 - px), min(py - c0, c1 - py))
                // Pixels within half a pixel of the edge get partial coverage; d = 0 gives 0.5.
                cov[y * m + x] = (0.5f - d).coerceIn(0f, 1f)
            }
            // Separable Gaussian: horizontal pass here, vertical pass in the bitmap callback.
            val k = FloatArray(2 * e + 1) { i -> kotlin.math.exp(-(i - e) * (i - e) / (2f * s * s)) }
            // Normalizing keeps a flat fully covered interior at alpha 1 after blurring.
            val sum = k.sum(); for (i in k.indices) k[i] /= sum
            val tmp = FloatArray(m * m)
            for (y in 0 until m) for (x in 0 until m) {
                var a = 0f
                // Samples beyond the mask count as zero coverage.
                for (i in k.indices) { val sx = x + i - e; if (sx in 0 until m) a += cov[y * m + sx] * k[i] }
                tmp[y * m + x] = a
            }
            val bmp = bitmapOf(m, m) { x, y ->
                var a = 0f
                for (i in k.indices) { val sy = y + i - e; if (sy in 0 until m) a += tmp[sy * m + x] * k[i] }
                ((a * 255f).roundToInt().coerceIn(0, 255) shl 24) or 0xFFFFFF
            }
            // For r = 4, sigmaHalf = 4: s = 2, e = 6, core = 21, m = 33, so width is 33 * scale.
            return ShadowMask(bmp, (r + 2 * e + 0.5f) * scale, (e * scale).toFloat(), (m * scale).toFloat())
        }

        private fun placeInk(inks: ArrayList<McInk>, at: ArrayList<Int>, baseline: Int, g: McInk?, x: Float) {
            if (g == null) return
            /**
             * Positions are stored doubled to keep half-pixel precision, e.g. x = 3.3 becomes 7.
             */
            inks.add(g); at.add((x * 2).roundToInt()); at.add(baseline)
        }

        private fun addEffect(effects: ArrayList<Int>, start: Float, lineTop: Int, pen: Ref.FloatRef, top: Float) {
            // One pixel tall, from one pixel before start to the pen, in doubled units.
            effects.add(((start - 1f) * 2).roundToInt())
            effects.add(((lineTop + top) * 2).roundToInt())
            effects.add((pen.element * 2).roundToInt())
            effects.add(((lineTop + top + 1f) * 2).roundToInt())
        }

        /**
         * Each field is 21 bits wide; offsets must lie in 0 until 2^21, or a field spills into its
         * neighbour.
         */
        private fun addRun(runs: LongArray, m: Ref.IntRef, y0: Ref.IntRef, x0: Ref.IntRef, y: Int, s: Int, e: Int) {
            // Packs scanline coordinates, relative to the bounds origin, into 21-bit fields.
            runs[m.element++] = ((y - y0.element).toLong() shl 42) or
                ((s - x0.element).toLong() shl 21) or (e - x0.element).toLong()
        }

        private fun emitPoint(o: Ref.IntRef, out: Ref.ObjectRef<FloatArray>, x0: Ref.IntRef, y0: Ref.IntRef, s: Int, e: Int, top: Int, bottom: Int) {
            // Each call writes four floats; one doubling is enough while the array holds at least
            // four.
            if (o.element + 4 > out.element.size) {
                out.element = out.element.copyOf(out.element.size * 2)
            }
            // Values come in doubled units, so halving restores pixels.
            out.element[o.element++] = (s + x0.element).toFloat() / 2f
            out.element[o.element++] = (top + y0.element).toFloat() / 2f
            out.element[o.element++] = (e + x0.element).toFloat() / 2f
            out.element[o.element++] = (bottom + y0.element).toFloat() / 2f
        }

        private fun rampSample(gradient: PolyGradient, x: Int, index: Int): Int =
            gradient.sample(x / 255f)

        private fun boxRasterColor(gradient: PolyGradient, width: Int, alpha: Float, height: Int, x: Int, y: Int): Int =
            gradient.colorAt((x + 0.5f) / width * alpha, (y + 0.5f) / height, 0f, 0f, alpha, 1f)

        private data class BoxKey(val gradient: PolyGradient, val aspect: Int, val w: Int, val h: Int)

        // Point access for [bridge]: x and y of vertex i of an interleaved loop.
        private fun bridgeX(p: FloatArray, i: Int): Float = p[i * 2]

        private fun bridgeY(p: FloatArray, i: Int): Float = p[i * 2 + 1]

        // Neighbours of vertex i in a loop of n vertices, wrapping at both ends.
        private fun bridgeNext(n: Int, i: Int): Int = if (i + 1 == n) 0 else i + 1

        private fun bridgePrev(n: Int, i: Int): Int = if (i == 0) n - 1 else i - 1

        /**
         * Twice the signed area of the triangle p, q, r, negated from the shoelace sign: it is
         * negative where the loop turns the way a positive-area loop does, so a vertex with a
         * negative value is convex.
         */
        private fun bridgeAr(px: Float, py: Float, qx: Float, qy: Float, rx: Float, ry: Float): Float =
            (qy - py) * (rx - qx) - (qx - px) * (ry - qy)

        // [bridgeAr] of the loop vertices a, b and c.
        private fun bridgeArAt(p: FloatArray, a: Int, b: Int, c: Int): Float =
            bridgeAr(p[a * 2], p[a * 2 + 1], p[b * 2], p[b * 2 + 1], p[c * 2], p[c * 2 + 1])

        /**
         * Appends one point to each side of a stroke: the outer point ([ox], [oy]) goes to the
         * right side when [rightOuter], else to the left, and the inner point to the other side,
         * so both sides always hold the same number of points.
         */
        private fun strokePolylinePut(
            left: FloatArray, lo: Ref.IntRef, right: FloatArray, ro: Ref.IntRef, rightOuter: Boolean,
            ox: Float, oy: Float, ix: Float, iy: Float,
        ) {
            left[lo.element++] = if (rightOuter) ix else ox
            left[lo.element++] = if (rightOuter) iy else oy
            right[ro.element++] = if (rightOuter) ox else ix
            right[ro.element++] = if (rightOuter) oy else iy
        }

        /**
         * Index in the stroke outline of right-side point k. The outline holds the m left points,
         * the ce end-cap points, the right side reversed and then the start cap, so right point
         * m - 1 follows the end cap and right point 0 comes last before the start cap.
         */
        private fun strokePolylineRi(m: Int, ce: Int, k: Int): Int = 2 * m + ce - 1 - k

        // Appends one quad, given as four outline indices, to the stroke's quad list.
        private fun strokePolylineQuad(quads: IntArray, q: Ref.IntRef, a: Int, b: Int, c: Int, d: Int) {
            quads[q.element++] = a
            quads[q.element++] = b
            quads[q.element++] = c
            quads[q.element++] = d
        }

        /**
         * Length of segment [seg] left for the inner corner at one of its ends. When the vertex
         * [at] at its other end turns the same way as [turn], both inner corners eat into the
         * same side of the segment, so each gets half of it; otherwise the whole length is free.
         */
        private fun strokePolylineRoom(turns: FloatArray, len: FloatArray, seg: Int, at: Int, turn: Float): Float {
            val other = turns[at]
            return if (other != 0f && (other > 0f) == (turn > 0f)) len[seg] / 2f else len[seg]
        }

        // Moves endpoint [end] away from its neighbour [from] by [half], for a square cap.
        private fun strokePolylineExtend(p: FloatArray, half: Float, end: Int, from: Int) {
            val dx = p[end * 2] - p[from * 2]
            val dy = p[end * 2 + 1] - p[from * 2 + 1]
            val l = length(dx, dy)
            if (l <= 0f) return
            p[end * 2] += dx / l * half
            p[end * 2 + 1] += dy / l * half
        }

        /**
         * Writes the [segs] - 1 inner points of a round cap around end point [at] into [out]: a
         * half circle of radius [half] from side point [si] of [side] round the end to the
         * opposite side. Turning the side's normal by a negative angle leads outward past the end,
         * for the end cap (from the left side) and the start cap (from the right side) alike.
         */
        private fun strokePolylineCap(
            p: FloatArray, segs: Int, out: FloatArray, o: Ref.IntRef, half: Float, at: Int,
            side: FloatArray, si: Int,
        ) {
            if (segs < 2) return
            val cx = p[at * 2]
            val cy = p[at * 2 + 1]
            val a0 = atan2(side[si * 2 + 1] - cy, side[si * 2] - cx)
            for (j in 1 until segs) {
                val a = a0 - PI.toFloat() * j / segs
                out[o.element++] = cx + cos(a) * half
                out[o.element++] = cy + sin(a) * half
            }
        }

        /**
         * Colour of ring point [i] on its solid rim: [c] unless [shade] colours it. Shaded rings
         * are drawn in a premultiplied batch, so the shaded colour is faded by the state alpha and
         * premultiplied.
         */
        private fun strokeRingAt(shade: Shader?, c: Int, t: PolyTessellator, pts: FloatArray, i: Int): Int =
            if (shade == null) c
            else t.premultiplied(t.mulAlpha(shade.color(pts[i * 2], pts[i * 2 + 1]), t.state.alpha))

        /**
         * Colour of ring point [i] on its transparent fringe: [c] with zero alpha, or, for a shaded
         * ring in its premultiplied batch, the point's shaded colour premultiplied by zero alpha,
         * which is 0.
         */
        @Suppress("UNUSED_PARAMETER")
        private fun strokeRingClear(shade: Shader?, c: Int, pts: FloatArray, i: Int): Int =
            if (shade == null) c and 0xFFFFFF else 0

        // Writes point i of [src] and its alpha as corner x, y, alpha at [at] in [out].
        private fun fillPolygonCutCorner(src: FloatArray, i: Int, alpha: Float, out: FloatArray, at: Int) {
            out[at] = src[i * 2]
            out[at + 1] = src[i * 2 + 1]
            out[at + 2] = alpha
        }

        // Emits triangle a, b, d of [p] with its uvs in colour [c], as a quad whose last corner repeats the third.
        private fun fillPolygonPxTri(t: PolyTessellator, p: FloatArray, uv: FloatArray, c: Int, a: Int, b: Int, d: Int) {
            t.quadVerts(
                p[a * 2], p[a * 2 + 1], uv[a * 2], uv[a * 2 + 1], c,
                p[b * 2], p[b * 2 + 1], uv[b * 2], uv[b * 2 + 1], c,
                p[d * 2], p[d * 2 + 1], uv[d * 2], uv[d * 2 + 1], c,
                p[d * 2], p[d * 2 + 1], uv[d * 2], uv[d * 2 + 1], c,
            )
        }

        /**
         * Loads corner [i] of a cut piece (x, y, alpha 0..255) into [slot]: its uv from [uv] into
         * [st] and its colour, [rgb] with the corner's alpha, into [cs].
         */
        private fun emitCutLoad(
            uv: UvMap, part: FloatArray, tessellator: PolyTessellator, st: FloatArray, cs: IntArray,
            rgb: Int, slot: Int, i: Int,
        ) {
            val tmp = tessellator.uvTmp
            uv.map(part[i * 3], part[i * 3 + 1], tmp)
            st[slot * 2] = tmp[0]
            st[slot * 2 + 1] = tmp[1]
            cs[slot] = (part[i * 3 + 2].roundToInt().coerceIn(0, 255) shl 24) or rgb
        }

        // The u (or v) that x (or y) has in the whole 9-slice cell cx0..cx1 spanning u0..u1.
        private fun shadowPieceU(u0: Float, cx0: Float, cx1: Float, u1: Float, x: Float): Float =
            if (cx1 != cx0) u0 + (u1 - u0) * (x - cx0) / (cx1 - cx0) else u0

        private fun shadowPieceV(v0: Float, cy0: Float, cy1: Float, v1: Float, y: Float): Float =
            if (cy1 != cy0) v0 + (v1 - v0) * (y - cy0) / (cy1 - cy0) else v0

        /**
         * Whether vertex b turns the way the whole loop winds, so a, b, c can be an ear: a
         * positive-area loop turns with a positive cross product, a [ccw] (negative-area) loop
         * with a negative one. Collinear vertices count as reflex.
         */
        private fun earClipConvex(p: FloatArray, ccw: Boolean, a: Int, b: Int, c: Int): Boolean {
            val cross = (p[b * 2] - p[a * 2]) * (p[c * 2 + 1] - p[b * 2 + 1]) -
                (p[b * 2 + 1] - p[a * 2 + 1]) * (p[c * 2] - p[b * 2])
            return if (ccw) cross < 0f else cross > 0f
        }

        /**
         * Whether a reflex vertex of the remaining loop lies inside or on ear a, b, c, which would
         * make the ear overlap the rest. Vertices at the same spot as a corner of the ear, as the
         * two copies of a hole bridge's ends are, do not block it.
         */
        private fun earClipBlocked(
            next: IntArray, reflex: IntArray, p: FloatArray, t: PolyTessellator, a: Int, b: Int, c: Int,
        ): Boolean {
            var j = next[c]
            while (j != a) {
                if (reflex[j] != 0) {
                    val x = p[j * 2]
                    val y = p[j * 2 + 1]
                    val corner = (x == p[a * 2] && y == p[a * 2 + 1]) || (x == p[b * 2] && y == p[b * 2 + 1]) ||
                        (x == p[c * 2] && y == p[c * 2 + 1])
                    if (!corner && t.pointInTri(x, y, p, a, b, c)) return true
                }
                j = next[j]
            }
            return false
        }

        // Which side of the line (x0, y0)-(x1, y1) the point is on: the cross product, 0 on the line.
        private fun pointInTriSide(px: Float, py: Float, x0: Float, y0: Float, x1: Float, y1: Float): Float =
            (x1 - x0) * (py - y0) - (y1 - y0) * (px - x0)

        // Whether a winding number is filled: odd under even-odd, non-zero otherwise.
        private fun tessellatePathFilled(evenOdd: Boolean, winding: Int): Boolean =
            if (evenOdd) (winding and 1) != 0 else winding != 0

        // What loop i adds to the winding inside it: 1 under even-odd, else the sign of its area.
        private fun tessellatePathOwn(evenOdd: Boolean, area: FloatArray, i: Int): Int =
            if (evenOdd || area[i] > 0f) 1 else -1

        // Whether points a and b coincide, so the edge between them has no direction.
        private fun offsetPolygonSame(p: FloatArray, a: Int, b: Int): Boolean =
            length(p[a * 2] - p[b * 2], p[a * 2 + 1] - p[b * 2 + 1]) <= 1e-4f

        // Tests on the four corners of the quad being cut, the first four values of a corner array.
        private fun allAtMost(v: FloatArray, limit: Float): Boolean =
            v[0] <= limit && v[1] <= limit && v[2] <= limit && v[3] <= limit

        private fun allAtLeast(v: FloatArray, limit: Float): Boolean =
            v[0] >= limit && v[1] >= limit && v[2] >= limit && v[3] >= limit

        private fun allWithin(v: FloatArray, lo: Float, hi: Float): Boolean =
            allAtLeast(v, lo) && allAtMost(v, hi)

        /**
         * Which side of the directed line at [o] in [line] (x0, y0, x1, y1) the point is on: the
         * cross product, positive on the left of the direction, 0 on the line.
         */
        private fun edgeSide(line: FloatArray, o: Int, x: Float, y: Float): Float =
            (line[o + 2] - line[o]) * (y - line[o + 1]) - (line[o + 3] - line[o + 1]) * (x - line[o])
    }

    protected class Mask(
        val fade: PolyFade,
        val parent: Mask?
    )

    private class BatchKey(
        val texture: Any,
        val premultiplied: Boolean,
        val nearest: Boolean
    )

    // `saved` moved by (dx, dy) against the current root clip, or null when it can't be shifted:
    // a rotation, no clip, or a clip that isn't part of this log.
    internal fun clipShiftedState(log: Any, saved: Any, dx: Float, dy: Float): Any? {
        val l = log as ClipLog
        val s = saved as State
        val entry = state.clip
        val clip = s.clip
        if (s.rot == null && entry != null && clip != null) {
            // the log's entry clip has no inner clip of its own
            val inner = if (clip === l.entry) null else l.inner[clip] ?: return null
            return State(
                s.sx, s.sy, s.tx + dx, s.ty + dy, s.alpha,
                movedClip(l, clip, inner, entry, dx, dy),
                s.rclip?.let { shiftClip(it, dx, dy) },
                s.mask?.let { shiftMask(it, dx, dy) },
                s.glyphScale,
                null,
                s.hole?.let { shiftClip(it, dx, dy) }
            ).also { it.region = s.region?.let { g -> shiftRegion(g, dx, dy) } }
        }
        return null
    }

    // re-cut events [from, to) of a log, moved by (dx, dy), against the current root clip
    internal fun clipRecut(log: Any, captured: Any, from: Int, to: Int, dx: Float, dy: Float) {
        val l = log as ClipLog
        // With no root clip there is nothing to move against, so beginRecut is never called.
        val entry = state.clip ?: return
        beginRecut(captured)

        var curCtx: ClipCtx? = null
        var box = entry
        var rclip: RClip? = null
        var mask: Mask? = null
        var hole: RClip? = null
        val q = l.quads
        for (i in from until to) {
            val e = l.events[i]
            when {
                e >= 0 -> {
                    val ctx = l.ctxs[e]!!
                    // Quads sharing one context object reuse the shifted clip, rclip, mask and
                    // hole instead of rebuilding them for every quad.
                    if (ctx !== curCtx) {
                        curCtx = ctx
                        box = movedClip(l, ctx.clip, ctx.inner, entry, dx, dy)
                        rclip = ctx.rclip?.let { shiftClip(it, dx, dy) }
                        mask = ctx.mask?.let { shiftMask(it, dx, dy) }
                        hole = ctx.hole?.let { shiftClip(it, dx, dy) }
                    }
                    for (v in 0..3) {
                        // Event e owns 16 floats in quads (4 vertices of x, y, u, v) and 4 ints in
                        // colors. Quad 2's vertex 1 starts at 2*16+1*4 = 36.
                        val o = e * 16 + v * 4
                        // Only positions move by (dx, dy); texture coordinates and colors replay
                        // as recorded.
                        qx[v] = q[o] + dx
                        qy[v] = q[o + 1] + dy
                        qu[v] = q[o + 2]
                        qv[v] = q[o + 3]
                        qc[v] = l.colors[e * 4 + v]
                    }
                    cutQuad(box, rclip, mask, hole, null)
                }
                e == CLIP_FLUSH -> flush()  // batch break
                e == CLIP_DRAW -> beginDraw()
                // Key events are encoded downward from -4, so -4 selects keys[0] and -5 selects
                // keys[1].
                e <= CLIP_BEGIN -> {
                    val k = l.keys[CLIP_BEGIN - e]
                    begin(k.texture, k.premultiplied, k.nearest)
                }
            }
        }
    }

    // whether a captured frame can be re-cut; none can by default
    protected open fun recuttable(captured: Any): Boolean = false

    // hook run before a re-cut replays its events
    protected open fun beginRecut(captured: Any) {}

    // applies the pending blend and opens a fresh, empty draw box; a blended box marks the
    // enclosing layer as blended
    protected fun beginDraw() {
        applyBlend()
        // The -2 event lets a re-cut call beginDraw at the same point in the replayed stream.
        clipLogs.lastOrNull()?.event(CLIP_DRAW)
        // Doubling keeps room for at least one more 6-float box.
        if (6 * (boxCount + 1) > boxes.size) boxes = boxes.copyOf(boxes.size * 2)
        val b = 6 * boxCount++
        boxes[b] = Float.MAX_VALUE; boxes[b + 1] = Float.MAX_VALUE
        boxes[b + 2] = -Float.MAX_VALUE; boxes[b + 3] = -Float.MAX_VALUE
        boxes[b + 4] = 0f
        boxes[b + 5] = if (drawBlend != 0) 1f else 0f
        if (drawBlend != 0) {
            val lay = layers.lastOrNull()
            if (lay != null) lay.blended = true
        }
    }

    // mark the current draw box as overlapping
    private fun selfOverlapping() {
        if (boxCount > 0) boxes[6 * boxCount - 6 + 4] = 1f
    }

    // grow the current draw box to cover [x0, y0, x1, y1]
    protected fun touch(x0: Float, y0: Float, x1: Float, y1: Float) {
        // Calls made before any beginDraw are ignored.
        if (boxCount == 0) return
        val b = 6 * boxCount - 6
        if (x0 < boxes[b]) boxes[b] = x0
        if (y0 < boxes[b + 1]) boxes[b + 1] = y0
        if (x1 > boxes[b + 2]) boxes[b + 2] = x1
        if (y1 > boxes[b + 3]) boxes[b + 3] = y1
    }

    // make the current draw box unbounded
    protected fun touchAll() = touch(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)

    // current box count, to pass to drawBoxesSince later
    protected val drawBoxMark: Int get() = boxCount

    // copy of the boxes from `mark` on
    protected fun drawBoxesSince(mark: Int): FloatArray = boxes.copyOfRange(min(mark, boxCount) * 6, boxCount * 6)

    // append recorded draw boxes (6 floats each); any blended one marks the current layer blended
    protected fun appendDrawBoxes(b: FloatArray) {
        // An appended array can be larger than one doubling, so the buffer keeps doubling until
        // everything fits.
        while (boxes.size < boxCount * 6 + b.size) boxes = boxes.copyOf(boxes.size * 2)
        System.arraycopy(b, 0, boxes, boxCount * 6, b.size)
        boxCount += b.size / 6
        var blend = false
        // Offset 5 of each box holds the blended flag.
        for (i in 5 until b.size step 6) if (b[i] != 0f) { blend = true; break }
        if (blend) layers.lastOrNull()?.let { it.blended = true }
    }

    // do any two boxes >= `from` overlap? (touching edges don't count). more than 16 boxes, or a
    // box flagged as self-overlapping, counts as overlapping; empty boxes are skipped.
    private fun overlapping(from: Int): Boolean {
        // Beyond 16 boxes the quadratic pair test is skipped and the result is simply
        // "overlapping".
        if (boxCount - from > 16) return true
        for (i in from until boxCount) {
            val a = 6 * i
            if (boxes[a] > boxes[a + 2]) continue
            if (boxes[a + 4] != 0f) return true
            for (j in i + 1 until boxCount) {
                val b = 6 * j
                if (boxes[b] > boxes[b + 2]) continue
                // The comparisons are strict, so [0,0,10,10] and [10,0,20,10], which only share an
                // edge, don't overlap.
                if (boxes[a] < boxes[b + 2] && boxes[b] < boxes[a + 2] && boxes[a + 1] < boxes[b + 3] && boxes[b + 1] < boxes[a + 3]) return true
            }
        }
        return false
    }

    // fuse every box from `from` on into one union box
    private fun collapseBoxes(from: Int, blended: Boolean) {
        if (boxCount <= from) return
        val b = 6 * from
        for (i in from + 1 until boxCount) {
            val a = 6 * i
            boxes[b] = min(boxes[b], boxes[a]); boxes[b + 1] = min(boxes[b + 1], boxes[a + 1])
            boxes[b + 2] = max(boxes[b + 2], boxes[a + 2]); boxes[b + 3] = max(boxes[b + 3], boxes[a + 3])
        }
        // The union box drops the self-overlapping flag, and its blended flag comes only from the
        // argument.
        boxes[b + 4] = 0f
        boxes[b + 5] = if (blended) 1f else 0f
        boxCount = from + 1
    }

    // would this local-space rect be culled by the current clip?
    private fun culled(x0: Float, y0: Float, x1: Float, y1: Float, padPx: Float): Boolean {
        val s = state
        if (s.clip == null) return false  // no clip ⇒ nothing culled
        // map local → pixels
        val ax = x0 * s.sx + s.tx; val bx = x1 * s.sx + s.tx
        val ay = y0 * s.sy + s.ty; val by = y1 * s.sy + s.ty
        return culledPx(min(ax, bx), min(ay, by), max(ax, bx), max(ay, by), padPx)
    }

    // same test for a rect already in pixels; never culls under a rotation, a projection or an
    // open clip log
    private fun culledPx(l: Float, t: Float, r: Float, b: Float, padPx: Float): Boolean {
        val s = state
        val c = s.clip ?: return false
        // The pixel mapping uses only scale and translation, which doesn't describe a rotated or
        // projected rect.
        if (s.rot == null && s.proj == null && clipLogs.lastOrNull() == null) {
            // Padding widens the rect. A rect is culled only when it lies wholly past one clip
            // edge, and an exact touch still counts as culled.
            return r + padPx <= c[0] || l - padPx >= c[2] || b + padPx <= c[1] || t - padPx >= c[3]
        }
        return false
    }

    // vertical-only test for a horizontal line, with 2px of extra padding
    private fun lineCulled(top: Float, bottom: Float, padPx: Float): Boolean {
        val s = state
        val c = s.clip ?: return false
        if (s.rot == null && s.proj == null && clipLogs.lastOrNull() == null) {
            val a = top * s.sy + s.ty; val b = bottom * s.sy + s.ty
            val pad = padPx + CULL_PAD
            // Only top and bottom are tested, so a line is never culled horizontally.
            return max(a, b) + pad <= c[1] || min(a, b) - pad >= c[3]
        }
        return false
    }

    override fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, radius: Float) {
        beginDraw()
        if (w <= 0f || h <= 0f || culled(x, y, x + w, y + h, 2f)) return

        val active = state.rclip

        // fast path for an axis-aligned scale+translate state under a parametric clip
        if (active != null && state.rot == null && !(state.sx <= 0f) && !(state.sy <= 0f)) {
            val rb = boxPx(x, y, w, h, radius, boxTmp)
            val cb = active.box
            // Tolerance in device pixels, so float rounding does not flip the containment tests.
            val e = 0.001f
            // the shape's box covers the whole clip box
            val cov = rb[0] <= cb[0] + e && rb[1] <= cb[1] + e && rb[2] >= cb[2] - e && rb[3] >= cb[3] - e &&
                    rb[4] <= cb[4] + e && rb[5] <= cb[5] + e
            // the shape lies inside one of the clip's two safe boxes, so this clip can be skipped
            val vs = active.safe
            val inside = (rb[0] >= vs[0] && rb[1] >= vs[1] && rb[2] <= vs[2] && rb[3] <= vs[3]) ||
                (rb[0] >= vs[4] && rb[1] >= vs[5] && rb[2] <= vs[6] && rb[3] <= vs[7])
            // Fill the shape itself when it does not cover the clip and either fits a safe box or
            // has corners rounder than half a pixel. Otherwise the shape is effectively the
            // clip-box rectangle, and the clip outline cropped to that box is the intersection.
            if (!cov && (inside || rb[4] > 0.5f || rb[5] > 0.5f)) {
            val rr = rrectScratch(0, x, y, w, h, radius)
            if (inside) {
                // Inside a safe box the active clip cannot cut the shape, so it is popped for this
                // fill. The finally restores it even if the fill throws.
                state.rclip = active.parent
                try {
                    val s = state.rclip
                    if (s == null) fillPolygonPx(rr, rr.size / 2, color, convex = true)
                    else if (state.rot == null) {
                        // drop the clips of the chain that fully contain this shape
                        val bb = boxPx(x, y, w, h, radius, boxTmp)
                        // Climb past rounded-rect clips whose box holds the shape box and whose
                        // radii are no larger than the shape's. The first clip that could cut the
                        // shape stays active, along with its ancestors.
                        var c: RClip? = s
                        while (c != null) {
                            val kb = c.box
                            if (!c.rrect || bb[0] < kb[0] - e || bb[1] < kb[1] - e || bb[2] > kb[2] + e ||
                                bb[3] > kb[3] + e || bb[4] < kb[4] - e || bb[5] < kb[5] - e) break
                            c = c.parent
                        }
                        state.rclip = c
                        try { fillPolygonPx(rr, rr.size / 2, color, convex = true) } finally { state.rclip = s }
                    }
                    else fillPolygonPx(rr, rr.size / 2, color, convex = true)
                } finally { state.rclip = active }
            } else {
                val s = state.rclip
                if (s == null) fillPolygonPx(rr, rr.size / 2, color, convex = true)
                else if (state.rot == null) {
                    // drop the clips of the chain that fully contain this shape
                    val bb = boxPx(x, y, w, h, radius, boxTmp)
                    var c: RClip? = s
                    while (c != null) {
                        val kb = c.box
                        if (!c.rrect || bb[0] < kb[0] - e || bb[1] < kb[1] - e || bb[2] > kb[2] + e ||
                            bb[3] > kb[3] + e || bb[4] < kb[4] - e || bb[5] < kb[5] - e) break
                        c = c.parent
                    }
                    state.rclip = c
                    try { fillPolygonPx(rr, rr.size / 2, color, convex = true) } finally { state.rclip = s }
                }
                else fillPolygonPx(rr, rr.size / 2, color, convex = true)
            }
            return
            }
            // fill the clip's own outline instead, cropped to the shape's box unless the shape covers it
            val poly = if (cov) active.edge else {
                clipToBox(active.edge, rb[0], rb[1], rb[2], rb[3])
            }
            // Fewer than three vertices means the crop left nothing to draw.
            if (poly.size >= 6) {
                state.rclip = active.parent
                try {
                    // the clip box back in local coordinates
                    val px = (cb[0] - state.tx) / state.sx
                    val py = (cb[1] - state.ty) / state.sy
                    val pw = (cb[2] - cb[0]) / state.sx
                    val ph = (cb[3] - cb[1]) / state.sy
                    val pr = cb[4] / state.sx
                    val s = state.rclip
                    if (s == null) fillPolygonPx(poly, poly.size / 2, color, convex = true)
                    else if (state.rot == null) {
                        // drop the clips of the chain that fully contain the clip box
                        val bb = boxPx(px, py, pw, ph, pr, boxTmp)
                        var c: RClip? = s
                        while (c != null) {
                            val kb = c.box
                            if (!c.rrect || bb[0] < kb[0] - e || bb[1] < kb[1] - e || bb[2] > kb[2] + e ||
                                bb[3] > kb[3] + e || bb[4] < kb[4] - e || bb[5] < kb[5] - e) break
                            c = c.parent
                        }
                        state.rclip = c
                        try { fillPolygonPx(poly, poly.size / 2, color, convex = true) } finally { state.rclip = s }
                    }
                    else fillPolygonPx(poly, poly.size / 2, color, convex = true)
                } finally { state.rclip = active }
            }
            return
        }

        val rr = rrectScratch(0, x, y, w, h, radius)
        if (active == null) fillPolygonPx(rr, rr.size / 2, color, convex = true)
        else if (state.rot == null) {
            // drop the clips of the chain that fully contain this shape
            val bb = boxPx(x, y, w, h, radius, boxTmp)
            var c: RClip? = active
            while (c != null) {
                val cb = c.box
                val e = 0.001f
                if (!c.rrect || bb[0] < cb[0] - e || bb[1] < cb[1] - e || bb[2] > cb[2] + e ||
                    bb[3] > cb[3] + e || bb[4] < cb[4] - e || bb[5] < cb[5] - e) break
                c = c.parent
            }
            state.rclip = c
            try { fillPolygonPx(rr, rr.size / 2, color, convex = true) } finally { state.rclip = active }
        }
        else fillPolygonPx(rr, rr.size / 2, color, convex = true)
    }

    override fun rectWithHole(
        x: Float, y: Float, w: Float, h: Float,
        holeX: Float, holeY: Float, holeW: Float, holeH: Float, holeRadius: Float,
        color: Int,
    ) {
        beginDraw()
        if (w <= 0f || h <= 0f || culled(x, y, x + w, y + h, 2f)) return
        // An empty hole, or one only touching the rect's edge, leaves a plain square-cornered
        // rect.
        if (holeW <= 0f || holeH <= 0f || holeX >= x + w || holeY >= y + h || holeX + holeW <= x || holeY + holeH <= y) {
            rect(x, y, w, h, color, 0f)
            return
        }
        val c = mulAlpha(color, state.alpha)
        if (invisible(c)) return

        // the outer quad reaches at least a small margin past the hole; if that makes it larger
        // than the rect, clip back to the rect
        val pad = 2f / scaleAvg()
        val ox1 = min(x, holeX - pad)
        val oy1 = min(y, holeY - pad)
        val ox2 = max(x + w, holeX + holeW + pad)
        val oy2 = max(y + h, holeY + holeH + pad)
        val clipped = ox1 < x || oy1 < y || ox2 > x + w || oy2 > y + h
        if (clipped) {
            save()
            clipRect(x, y, w, h)
        }

        // outer quad and hole contour in device space, each offset into an inner and an outer
        // ring (opposite directions) for the anti-aliased edges
        quadTmp[0] = ox1; quadTmp[1] = oy1; quadTmp[2] = ox2; quadTmp[3] = oy1
        quadTmp[4] = ox2; quadTmp[5] = oy2; quadTmp[6] = ox1; quadTmp[7] = oy2
        transformInPlace(quadTmp)
        val hole = rrectScratch(0, holeX, holeY, holeW, holeH, holeRadius)
        val vc = hole.size / 2
        // The hole contour is treated as four equal runs of seg vertices, one per outer quad
        // corner and in the same order.
        val seg = vc / 4
        val outerW = signedArea(quadTmp, 4)
        // The winding sign taken after the transform keeps the outer ring offset outward, even
        // under mirroring. The hole uses the opposite sign.
        val sign = if (outerW > 0f) 1f else -1f
        // Scratch slots 4–7 differ from slot 0, so hole is not overwritten.
        val oin = floats(4, 8)
        val oout = floats(5, 8)
        val hin = floats(6, vc * 2)
        val hout = floats(7, vc * 2)
        offsetPolygon(quadTmp, 4, sign, oin, oout)
        offsetPolygon(hole, vc, -sign, hin, hout)

        beginWhite()
        val wuv = EDGE_EPSILON
        // Same RGB with zero alpha, so the anti-aliased fringe fades out without a color shift.
        val clearRgb = c and 0xFFFFFF
        // one band per outer corner, fanned to its quarter of the hole contour, plus the outer edge AA
        for (k in 0 until 4) {
            val base = k * seg
            val nextSeg = (k + 1) % 4
            // The repeated hole vertex makes each quad a triangle fanned from outer corner k.
            for (i in 0 until seg - 1) q(wuv, oin, k, c, hin, base + i, c, hin, base + i + 1, c, hin, base + i + 1, c)
            // This bridges to the next corner's first hole vertex and outer corner, so the four
            // bands tile the frame without gaps.
            q(wuv, oin, k, c, hin, base + seg - 1, c, hin, nextSeg * seg, c, oin, nextSeg, c)
            if (antiAliased) q(wuv, oin, k, c, oout, k, clearRgb, oout, nextSeg, clearRgb, oin, nextSeg, c)
        }
        // hole-edge AA on the hole's true (rounded) boundary
        if (antiAliased) for (i in 0 until vc) {
            // Wraps to vertex 0 to close the ring.
            val nx = (i + 1) % vc
            q(wuv, hin, i, c, hout, i, clearRgb, hout, nx, clearRgb, hin, nx, c)
        }
        if (clipped) restore()
    }

    override fun rectGradient(x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient, radius: Float) {
        beginDraw()
        if (culled(x, y, x + w, y + h, 2f)) {
            return
        }
        if (w <= 0f || h <= 0f) return
        val scale = deviceScale()
        val tex = (gradient as? PolyImageFill)?.bitmap ?: if (gradient.linear) ramp(gradient)
        else boxRaster(
            gradient,
            w / h,
            w * scale,
            h * scale
        )
        // The ramp or box raster is still built before this return, so CPU-only rendering uses it
        // too.
        if (cpuOnly) return
        val glyph =
            if (gradient !is PolyImageFill && (!gradient.linear || inRamp(gradient, x, y, w, h))) atlasBitmap(tex)
            else null
        val page = glyph?.page ?: bitmapTexture(tex)
        begin(page, false)
        shading = gradient
        shadeSx = state.sx
        shadeSy = state.sy
        shadeTx = state.tx
        shadeTy = state.ty
        shadeX = x
        shadeY = y
        shadeW = w
        shadeH = h
        shadeGlyph = glyph
        try {
            val saved = state.rclip
            // Box tests are done in device px, so this path needs an unrotated transform. The !(<=
            // 0) form also turns away NaN scales.
            if (saved != null && state.rot == null && !(state.sx <= 0f) && !(state.sy <= 0f)) {
                val b = boxPx(x, y, w, h, radius, boxTmp)
                val cb = saved.box
                val e = 1e-3f
                // The box covers the clip's rect, and its corner sizes are no larger than the
                // clip's, with 1e-3 px of tolerance. The visible shape is then exactly the clip's
                // own edge.
                val fullyClipped = b[0] <= cb[0] + e && b[1] <= cb[1] + e && b[2] >= cb[2] - e &&
                        b[3] >= cb[3] - e && b[4] <= cb[4] + e && b[5] <= cb[5] + e
                // Whether the box lies wholly inside one of the clip's two safe rects.
                val safe =
                    (b[0] >= saved.safe[0] && b[1] >= saved.safe[1] && b[2] <= saved.safe[2] && b[3] <= saved.safe[3])
                            || (b[0] >= saved.safe[4] && b[1] >= saved.safe[5] && b[2] <= saved.safe[6] && b[3] <= saved.safe[7])
                // When the box has a radius above half a pixel, its own rounded rect is drawn and
                // the clip is left to cut it. Otherwise the clip's edge polygon, cut to the box,
                // is drawn directly.
                if (!fullyClipped && (safe || b[4] > 0.5f || b[5] > 0.5f)) {
                    val r = rrectScratch(
                        0,
                        x, y, w, h,
                        radius
                    )
                    if (safe) {
                        // Inside a safe rect the innermost clip cannot cut the box, so it is
                        // dropped for this fill. It is restored in the finally block.
                        state.rclip = saved.parent
                        try {
                            val held = state.rclip
                            if (held == null) {
                                fillPolygonPx(r, r.size / 2, -1, true)
                            } else if (state.rot == null) {
                                // Skip the enclosing rounded clips that already contain the box.
                                val pb = boxPx(x, y, w, h, radius, boxTmp)
                                var c: RClip? = held
                                // Walks outward while each clip is a rounded clip that contains
                                // the box within 1e-3 px. It stops at the first clip that does
                                // not, and only that clip and its parents stay active for the
                                // fill.
                                while (c != null) {
                                    val ck = c.box
                                    val eps = 1e-3f
                                    if (!c.rrect || pb[0] < ck[0] - eps || pb[1] < ck[1] - eps ||
                                        pb[2] > ck[2] + eps || pb[3] > ck[3] + eps ||
                                        pb[4] < ck[4] - eps || pb[5] < ck[5] - eps
                                    ) {
                                        break
                                    }
                                    c = c.parent
                                }
                                state.rclip = c
                                try {
                                    fillPolygonPx(r, r.size / 2, -1, true)
                                } finally {
                                    state.rclip = held
                                }
                            } else {
                                fillPolygonPx(r, r.size / 2, -1, true)
                            }
                        } finally {
                            state.rclip = saved
                        }
                    } else {
                        val held = state.rclip
                        if (held == null) {
                            fillPolygonPx(r, r.size / 2, -1, true)
                        } else if (state.rot == null) {
                            // Skip the enclosing rounded clips that already contain the box.
                            val pb = boxPx(x, y, w, h, radius, boxTmp)
                            var c: RClip? = held
                            while (c != null) {
                                val ck = c.box
                                val eps = 1e-3f
                                if (!c.rrect || pb[0] < ck[0] - eps || pb[1] < ck[1] - eps ||
                                    pb[2] > ck[2] + eps || pb[3] > ck[3] + eps ||
                                    pb[4] < ck[4] - eps || pb[5] < ck[5] - eps
                                ) {
                                    break
                                }
                                c = c.parent
                            }
                            state.rclip = c
                            try {
                                fillPolygonPx(r, r.size / 2, -1, true)
                            } finally {
                                state.rclip = held
                            }
                        } else {
                            fillPolygonPx(r, r.size / 2, -1, true)
                        }
                    }
                } else {
                    // The box's outline is a plain rect here, so cutting the clip's edge to that
                    // rect yields the exact filled shape.
                    val poly = if (fullyClipped) saved.edge else clipToBox(saved.edge, b[0], b[1], b[2], b[3])
                    // Six floats make three (x, y) points, the fewest for a fillable polygon.
                    if (poly.size >= 6) {
                        // The polygon already follows the innermost clip's edge, so only its
                        // parents still need to clip.
                        state.rclip = saved.parent
                        try {
                            val k = state
                            // Converts the clip's device-px box back to local units by inverting
                            // the captured scale and translate. For example, with sx = 2 and tx =
                            // 10, a device x of 30 becomes 10.
                            val bx = (cb[0] - k.tx) / k.sx
                            val by = (cb[1] - k.ty) / k.sy
                            val bw = (cb[2] - cb[0]) / k.sx
                            val bh = (cb[3] - cb[1]) / k.sy
                            val br = cb[4] / k.sx
                            val held = state.rclip
                            if (held == null) {
                                fillPolygonPx(poly, poly.size / 2, -1, true)
                            } else if (state.rot == null) {
                                // Skip the enclosing rounded clips that already contain the box.
                                val pb = boxPx(bx, by, bw, bh, br, boxTmp)
                                var c: RClip? = held
                                while (c != null) {
                                    val ck = c.box
                                    val eps = 1e-3f
                                    if (!c.rrect || pb[0] < ck[0] - eps || pb[1] < ck[1] - eps ||
                                        pb[2] > ck[2] + eps || pb[3] > ck[3] + eps ||
                                        pb[4] < ck[4] - eps || pb[5] < ck[5] - eps
                                    ) {
                                        break
                                    }
                                    c = c.parent
                                }
                                state.rclip = c
                                try {
                                    fillPolygonPx(poly, poly.size / 2, -1, true)
                                } finally {
                                    state.rclip = held
                                }
                            } else {
                                fillPolygonPx(poly, poly.size / 2, -1, true)
                            }
                        } finally {
                            state.rclip = saved
                        }
                    }
                }
            } else {
                val r = rrectScratch(
                    0,
                    x, y, w, h,
                    radius
                )
                val held = state.rclip
                if (held == null) {
                    fillPolygonPx(r, r.size / 2, -1, true)
                } else if (state.rot == null) {
                    // Skip the enclosing rounded clips that already contain the box.
                    val pb = boxPx(x, y, w, h, radius, boxTmp)
                    var c: RClip? = held
                    while (c != null) {
                        val ck = c.box
                        val eps = 1e-3f
                        if (!c.rrect || pb[0] < ck[0] - eps || pb[1] < ck[1] - eps ||
                            pb[2] > ck[2] + eps || pb[3] > ck[3] + eps ||
                            pb[4] < ck[4] - eps || pb[5] < ck[5] - eps
                        ) {
                            break
                        }
                        c = c.parent
                    }
                    state.rclip = c
                    try {
                        fillPolygonPx(r, r.size / 2, -1, true)
                    } finally {
                        state.rclip = held
                    }
                } else {
                    fillPolygonPx(r, r.size / 2, -1, true)
                }
            }
        } finally {
            // Cleared even on exceptions, so that later plain draws are not shaded with this
            // gradient.
            shading = null
            shadeGlyph = null
        }
    }

    /** Run [draw] with [gradient] shading it. */
    private inline fun shaded(gradient: PolyGradient, x: Float, y: Float, w: Float, h: Float, draw: () -> Unit) {
        if (w <= 0f || h <= 0f) {
            return
        }
        val scale = deviceScale()
        val tex = (gradient as? PolyImageFill)?.bitmap
            ?: if (gradient.linear) ramp(gradient) else boxRaster(gradient, w / h, w * scale, h * scale)
        if (cpuOnly) return
        val glyph = if (gradient !is PolyImageFill && (!gradient.linear || inRamp(gradient, x, y, w, h)))
            atlasBitmap(tex) else null
        val page = glyph?.page ?: bitmapTexture(tex)
        begin(page, false)
        shading = gradient
        shadeSx = state.sx
        shadeSy = state.sy
        shadeTx = state.tx
        shadeTy = state.ty
        shadeX = x
        shadeY = y
        shadeW = w
        shadeH = h
        shadeGlyph = glyph
        try {
            draw()
        } finally {
            shading = null
            shadeGlyph = null
        }
    }

    /** Writes the texture (u, v) of device point ([fx], [fy]) under the current [gradient] fill into [out]. */
    private fun shade(gradient: PolyGradient, fx: Float, fy: Float, out: FloatArray) {
        // Inverts the transform captured with the fill, taking the point from device px back to
        // the units the gradient was given in.
        val cx = (fx - shadeTx) / shadeSx
        val cy = (fy - shadeTy) / shadeSy
        if (gradient is PolyImageFill) {
            out[0] = gradient.u(cx, cy)
            out[1] = gradient.v(cx, cy)
            return
        }
        if (gradient.linear) {
            out[0] =
                (.5f + 255f * gradient.position(cx, cy, shadeX, shadeY, shadeW, shadeH)) * (1f / 256f)
            out[1] = .5f
        } else {
            // Box-rastered fills use the box's own 0..1 coordinates.
            out[0] = (cx - shadeX) / shadeW
            out[1] = (cy - shadeY) / shadeH
        }
        // An atlased glyph remaps the 0..1 coordinates into its sub-rect of the page.
        val g = shadeGlyph ?: return
        out[0] = g.u(out[0])
        out[1] = g.v(out[1])
    }

    /** Whether all four corners of the box fall within the gradient's ramp, with one step of slack. */
    private fun inRamp(g: PolyGradient, x: Float, y: Float, w: Float, h: Float): Boolean {
        for (c in 0..3) {
            // c = 0..3 yields the corners (x, y), (x+w, y), (x, y+h) and (x+w, y+h).
            val cx = if (c and 1 == 0) x else x + w
            val cy = if (c < 2) y else y + h
            val t = g.position(cx, cy, x, y, w, h)
            // The slack is one step of the 255-step ramp.
            if (t < -1f / 255f || t > 1f + 1f / 255f) return false
        }
        return true
    }

    override fun rectStroke(
        x: Float, y: Float, w: Float, h: Float, color: Int,
        strokeWidth: Float, radius: Float
    ) {
        stroke(x, y, w, h, color, strokeWidth, radius, shade = null)
    }

    override fun rectStrokeGradient(
        x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient,
        strokeWidth: Float, radius: Float
    ) {
        // Samples [gradient] per point, mapping device px back through the transform current at this call.
        val sx = state.sx
        val sy = state.sy
        val tx = state.tx
        val ty = state.ty
        stroke(x, y, w, h, gradient.sample(0f), strokeWidth, radius, !gradient.affine) { px, py ->
            gradient.colorAt((px - tx) / sx, (py - ty) / sy, x, y, w, h)
        }
    }

    private fun interface Shader { fun color(x: Float, y: Float): Int }

    private fun stroke(x: Float, y: Float, w: Float, h: Float, color: Int, strokeWidth: Float, radius: Float,
                       dense: Boolean = false, shade: Shader?) {
        beginDraw(); if (w <= 0f || h <= 0f || strokeWidth <= 0f) return
        val hw = strokeWidth / 2f
        if (culled(x - hw, y - hw, x + w + hw, y + h + hw, 2f)) return
        val t = strokeWidth / 4f; val rc = state.rclip
        // When the innermost rounded clip has exactly this stroke's rounded box, the outer half of
        // the stroke would be clipped away. So only the inner half is drawn: the rect is inset by
        // a quarter width and the stroke width is halved. Example: width 4 gives t=1 and a 2-wide
        // stroke spanning x to x+2.
        if (rc != null && state.rot == null && radius >= t && strokeWidth * scaleAvg() >= 2f && state.sx > 0f && state.sy > 0f) {
            val nb = boxPx(x, y, w, h, radius, boxTmp); val b = rc.box; var same = true
            for (i in 0 until 6) if (abs(nb[i] - b[i]) > 0.001f) same = false
            if (same) { stroke(x + t, y + t, w - t * 2f, h - t * 2f, color, strokeWidth / 2f, radius - t, dense, shade); return }
        }
        val pw = strokeWidth * scaleAvg()
        // A stroke thinner than one device pixel is drawn one pixel wide, with its alpha scaled by
        // the true width. Example: pw=0.25 gives 1px at quarter alpha.
        val alphaMul = if (pw < 1f && antiAliased) pw else 1f
        val half = (if (pw < 1f) 1f / scaleAvg() else strokeWidth) / 2f
        // When the stroke is as wide as the rect, the inner ring collapses and the two rings
        // overlap.
        if (half * 2f >= w || half * 2f >= h) selfOverlapping()
        val segs = cornerSegments(radius + half)
        // The corner radius grows only when it was already positive, so square corners stay
        // square.
        var outer = rrectScratch(0, x - half, y - half, w + half * 2f, h + half * 2f, if (radius > 0f) radius + half else 0f, segs)
        var inner = rrectScratch(1, x + half, y + half, w - half * 2f, h - half * 2f, maxOf(0f, radius - half), segs)
        if (dense) { val d = densify(outer, inner); outer = d.first; inner = d.second }
        val ox = x - half; val oy = y - half; val ow = w + half * 2f; val oh = h + half * 2f; val orad = if (radius > 0f) radius + half else 0f

        fun draw() {
            val col = mulAlpha(color, alphaMul)
            val sh = shade?.let { s -> Shader { a, b -> mulAlpha(s.color(a, b), alphaMul) } }
            strokeRing(outer, inner, outer.size / 2, col, sh, half * 2f * scaleAvg() > 1.001f || !antiAliased)
        }

        val base = state.rclip ?: run { draw(); return }
        if (state.rot != null) { draw(); return }
        // Drop enclosing rounded clips that fully contain the outer stroke box.
        val bb = boxPx(ox, oy, ow, oh, orad, boxTmp); var clip: RClip? = base
        while (clip != null) { val b = clip.box; if (!clip.rrect || bb[0] < b[0] - 1e-3f || bb[1] < b[1] - 1e-3f || bb[2] > b[2] + 1e-3f || bb[3] > b[3] + 1e-3f || bb[4] < b[4] - 1e-3f || bb[5] < b[5] - 1e-3f) break; clip = clip.parent }
        state.rclip = clip
        // The original clip chain is restored even if drawing throws.
        try { draw() } finally { state.rclip = base }
    }

    /**
     * shape holds x, y, w, h and radius, and is used only to drop enclosing clips. When it is
     * null, the ring is drawn under the current clip.
     */
    override fun strokeColorRing(points: FloatArray, normals: FloatArray, colors: IntArray, strokeWidth: Float, shape: FloatArray?) {
        beginDraw()
        if (shape == null) { colorRing(points, normals, colors, strokeWidth); return }
        val x = shape[0]; val y = shape[1]; val w = shape[2]; val h = shape[3]; val radius = shape[4]
        val base = state.rclip ?: run { colorRing(points, normals, colors, strokeWidth); return }
        if (state.rot != null) { colorRing(points, normals, colors, strokeWidth); return }
        val bb = boxPx(x, y, w, h, radius, boxTmp); var clip: RClip? = base
        while (clip != null) { val b = clip.box; if (!clip.rrect || bb[0] < b[0] - 1e-3f || bb[1] < b[1] - 1e-3f || bb[2] > b[2] + 1e-3f || bb[3] > b[3] + 1e-3f || bb[4] < b[4] - 1e-3f || bb[5] < b[5] - 1e-3f) break; clip = clip.parent }
        state.rclip = clip
        try { colorRing(points, normals, colors, strokeWidth) } finally { state.rclip = base }
    }

    private fun colorRing(points: FloatArray, normals: FloatArray, colors: IntArray, strokeWidth: Float) {
        val n = colors.size; if (n < 2) return
        val scale = scaleAvg(); if (scale <= 0f) return
        val pw = strokeWidth * scale
        val alphaMul = if (pw < 1f && antiAliased) pw else 1f
        val hwp = maxOf(pw, 1f) / 2f
        // With antialiasing, the solid core stops 0.5px inside the half width and the fringe
        // extends 0.5px past it. Example: pw=3, scale=1 gives a core of 1 and an outer edge of 2.
        // Both values are converted back to user units.
        val innerU = if (antiAliased) maxOf(hwp - 0.5f, 0f) / scale else hwp / scale
        val outerU = (hwp + 0.5f) / scale
        // These buffers only ever grow. Each point takes 8 floats: inner and outer positions on
        // the +normal side, then the same on the -normal side.
        if (ringColors.size < n) { ringColors = IntArray(n); ringPoints = FloatArray(n * 8) }
        val c = ringColors; val p = ringPoints
        val a = alphaMul * state.alpha
        for (i in 0 until n) c[i] = mulAlpha(colors[i], a)
        val s = state
        for (i in 0 until n) {
            // A point is skipped only when it and both neighbours are invisible. Both segments
            // touching it are then skipped below, so its unfilled slots are never read.
            if (invisible(c[(i + n - 1) % n]) && invisible(c[i]) && invisible(c[(i + 1) % n])) continue
            val px = points[i * 2]; val py = points[i * 2 + 1]
            val nx = normals[i * 2]; val ny = normals[i * 2 + 1]
            val j = i * 8
            p[j] = (px + nx * innerU) * s.sx + s.tx; p[j + 1] = (py + ny * innerU) * s.sy + s.ty
            p[j + 2] = (px + nx * outerU) * s.sx + s.tx; p[j + 3] = (py + ny * outerU) * s.sy + s.ty
            p[j + 4] = (px - nx * innerU) * s.sx + s.tx; p[j + 5] = (py - ny * innerU) * s.sy + s.ty
            p[j + 6] = (px - nx * outerU) * s.sx + s.tx; p[j + 7] = (py - ny * outerU) * s.sy + s.ty
        }
        beginWhite()
        val w = 0.5f / 256f
        for (i in 0 until n) {
            val k = (i + 1) % n
            val c0 = c[i]; val c1 = c[k]; if (invisible(c0) && invisible(c1)) continue
            // Fringe vertices keep the RGB with zero alpha, so edges fade without shifting hue.
            val t0 = c0 and 0xFFFFFF; val t1 = c1 and 0xFFFFFF
            val j0 = i * 8; val j1 = k * 8
            // The core quad is skipped when its inner offset is zero, which happens at 1px or
            // thinner with antialiasing.
            if (innerU > 0f) quadVerts(p[j0], p[j0 + 1], w, w, c0, p[j0 + 4], p[j0 + 5], w, w, c0, p[j1 + 4], p[j1 + 5], w, w, c1, p[j1], p[j1 + 1], w, w, c1)
            if (antiAliased) {
                quadVerts(p[j0], p[j0 + 1], w, w, c0, p[j0 + 2], p[j0 + 3], w, w, t0, p[j1 + 2], p[j1 + 3], w, w, t1, p[j1], p[j1 + 1], w, w, c1)
                quadVerts(p[j0 + 4], p[j0 + 5], w, w, c0, p[j0 + 6], p[j0 + 7], w, w, t0, p[j1 + 6], p[j1 + 7], w, w, t1, p[j1 + 4], p[j1 + 5], w, w, c1)
            }
        }
    }

    override fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, strokeWidth: Float) {
        beginDraw()
        val dx = x2 - x1; val dy = y2 - y1; val len = hypot(dx.toDouble(), dy.toDouble()).toFloat(); if (len <= 0f) return
        val hw = maxOf(strokeWidth, 0f) / 2f
        if (culled(minOf(x1, x2) - hw, minOf(y1, y2) - hw, maxOf(x1, x2) + hw, maxOf(y1, y2) + hw, 2f)) return
        val os = normalScale(dx, dy); if (os <= 0f) return
        val pw = strokeWidth * os
        val alphaMul = if (pw < 1f && antiAliased) pw else 1f
        val half = (if (pw < 1f) 1f / os else strokeWidth) / 2f
        val nx = -dy / len * half; val ny = dx / len * half
        val pts = quadTmp
        pts[0] = x1 + nx; pts[1] = y1 + ny; pts[2] = x2 + nx; pts[3] = y2 + ny
        pts[4] = x2 - nx; pts[5] = y2 - ny; pts[6] = x1 - nx; pts[7] = y1 - ny
        transformInPlace(pts)
        fillPolygonPx(pts, 4, mulAlpha(color, alphaMul), true)
    }

    override fun fillPathGradient(path: PolyPath, x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient) {
        if (w <= 0f || h <= 0f) return
        val fill = gradient as? PolyImageFill
        val dev = deviceScale()
        val bitmap = fill?.bitmap ?: if (gradient.linear) ramp(gradient) else boxRaster(gradient, w / h, w * dev, h * dev)
        if (cpuOnly) return
        // Only generated bitmaps go to the atlas; a linear ramp goes there only when inRamp
        // accepts this box.
        val glyph = if (fill == null && (!gradient.linear || inRamp(gradient, x, y, w, h))) atlasBitmap(bitmap) else null
        val texture = glyph?.page ?: bitmapTexture(bitmap)
        begin(texture, false)
        val s = state; shadeSx = s.sx; shadeSy = s.sy; shadeTx = s.tx; shadeTy = s.ty; shadeX = x; shadeY = y; shadeW = w; shadeH = h; shadeGlyph = glyph; shading = gradient
        // -1 is opaque white, so the colour comes from the gradient. Clearing shading afterwards
        // keeps later fills plain.
        try { fillPath(path, -1) } finally { shading = null; shadeGlyph = null }
    }

    /**
     * This is one device pixel in user units, e.g. 0.5 at scale 2. It falls back to 1 for a
     * degenerate scale.
     */
    override fun hairlineWidth(): Float { val s = scaleAvg(); return if (s > 0f) 1f / s else 1f }

    override fun hairlineWidth(dx: Float, dy: Float): Float {
        val s = normalScale(dx, dy); return if (s > 0f) 1f / s else hairlineWidth()
    }

    private fun normalScale(dx: Float, dy: Float): Float {
        val len = hypot(dx.toDouble(), dy.toDouble()).toFloat(); if (len <= 0f) return 0f
        val s = state
        // This returns device pixels per user unit measured across the line: the unit normal is
        // scaled per axis, then rotated.
        var wx = -dy / len * s.sx; var wy = dx / len * s.sy
        val m = s.rot
        if (m != null) { val rx = m[0] * wx + m[1] * wy; val ry = m[2] * wx + m[3] * wy; wx = rx; wy = ry }
        return hypot(wx.toDouble(), wy.toDouble()).toFloat()
    }

    override fun triangles(positions: FloatArray, colors: IntArray, indices: IntArray,
                           bitmap: PolyBitmap?, uvs: FloatArray?) {
        beginDraw()
        if (indices.size < 3) return
        val textured = bitmap != null && uvs != null
        if (textured && cpuOnly) return
        selfOverlapping()
        if (textured) begin(bitmapTexture(bitmap!!), false) else beginWhite()
        val sx = 0.5f / 256f
        val p = FloatArray(3 * 2); val u = FloatArray(3 * 2); val c = IntArray(3)
        // Trailing indices that do not form a whole triangle are ignored.
        val triCount = indices.size / 3
        for (t in 0 until triCount) {
            var any = false
            for (k in 0 until 3) {
                val v = indices[t * 3 + k]
                p[k * 2] = positions[v * 2]; p[k * 2 + 1] = positions[v * 2 + 1]
                u[k * 2] = if (textured) uvs!![v * 2] else sx
                u[k * 2 + 1] = if (textured) uvs!![v * 2 + 1] else sx
                c[k] = mulAlpha(colors[v], state.alpha)
                if (!invisible(c[k])) any = true
            }
            if (!any) continue
            transformInPlace(p)
            // Each triangle is sent as a quad whose last vertex repeats the third.
            quadVerts(p[0], p[1], u[0], u[1], c[0], p[2], p[3], u[2], u[3], c[1], p[4], p[5], u[4], u[5], c[2], p[4], p[5], u[4], u[5], c[2])
        }
    }

    override fun fillPath(path: PolyPath, color: Int) {
        beginDraw()
        val col = mulAlpha(color, state.alpha); if (invisible(col)) return
        val mesh = pathMesh(path)
        val m = mesh.xy; val solid = mesh.solid; if (solid.isEmpty()) return
        // Mesh coordinates exclude translation, so it is added here and to each vertex below.
        if (culledPx(mesh.l + state.tx, mesh.t + state.ty, mesh.r + state.tx, mesh.b + state.ty, 2f)) return
        if (!mesh.convex) selfOverlapping()
        beginWhite()
        // Fringe vertices, which are not solid, get the transparent colour.
        val ct = col and 0xFFFFFF
        val tx = state.tx; val ty = state.ty
        val sx = 0.5f / 256f
        for (i in solid.indices) vertex(m[i * 2] + tx, m[i * 2 + 1] + ty, sx, sx, if (solid[i]) col else ct)
    }

    private fun record(x: Float, y: Float, color: Int) {
        // Capacity doubles; recXy holds two floats per entry.
        if (recCount == recSolid.size) { recSolid = recSolid.copyOf(recCount * 2); recXy = recXy.copyOf(recCount * 4) }
        recXy[recCount * 2] = x; recXy[recCount * 2 + 1] = y; recSolid[recCount++] = (color ushr 24) != 0
    }

    /** Returns (and caches) the mesh for [path] at the current scale, tessellated without translation or alpha. */
    private fun pathMesh(path: PolyPath): PathMesh {
        val s = state
        pathProbe.set(path, s.sx, s.sy, antiAliased)
        val cached = pathMeshes[pathProbe]
        // Clears the reused probe so it keeps no reference to the caller's path between calls.
        pathProbe.set(null, 0f, 0f)
        if (cached != null) return cached

        // The mesh is recorded at zero translation and full alpha, so one cached entry serves
        // every position and opacity; only scale and antialiasing are part of the key.
        val tx = s.tx
        val ty = s.ty
        val alpha = s.alpha
        s.tx = 0f
        s.ty = 0f
        s.alpha = 1f
        recording = true
        recCount = 0
        // The finally block puts translation, alpha and the recording flag back even if
        // tessellation throws.
        val convex = try {
            tessellatePath(path)
        } finally {
            recording = false
            s.tx = tx
            s.ty = ty
            s.alpha = alpha
        }
        // Trims the recording buffers to recCount vertices: two floats and one solid flag per
        // vertex.
        val mesh = PathMesh(recXy.copyOf(recCount * 2), recSolid.copyOf(recCount), convex)
        // A fresh key is stored because pathProbe is reused for lookups; meshes over 16384
        // vertices are still returned but never cached.
        if (recCount <= 1024 * 16) pathMeshes[PathKey().also { it.set(path.snapshot(), s.sx, s.sy, antiAliased) }] = mesh
        return mesh
    }

    /**
     * Fills [path]'s flattened loops in device space: each outer loop minus the holes nested in it.
     * Returns whether the path was a single convex loop.
     */
    private fun tessellatePath(path: PolyPath): Boolean {
        // -1 is opaque white; mulAlpha later scales it by state.alpha.
        val color = -1
        val contour = flatten(path)
        for (loop in contour) transformInPlace(loop)
        if (contour.size == 1) {
            fillPolygonPx(contour[0], contour[0].size / 2, color, false)
            return isConvexLoop(contour[0], contour[0].size / 2)
        }

        val n = contour.size
        val area = FloatArray(n) { signedArea(contour[it], contour[it].size / 2) }
        val parent = IntArray(n) { -1 }
        val nest = IntArray(n)
        val even = path.evenOdd
        // Only a loop with strictly larger absolute area can enclose loop i. The test is quadratic
        // in the number of loops.
        for (i in 0 until n) for (j in 0 until n) if (j != i &&
            abs(area[j]) > abs(area[i]) && inLoop(contour[j], contour[i])
        ) {
            // nest sums the winding of every larger loop enclosing loop i
            nest[i] += tessellatePathOwn(even, area, j)
            // Keeps the smallest enclosing loop as the direct parent.
            if (parent[i] < 0 || abs(area[j]) < abs(area[parent[i]])) parent[i] = j
        }
        val isOuter = BooleanArray(n)
        for (i in 0 until n) {
            val outside = nest[i]
            // A loop is outer when the region just outside it is unfilled and the region just
            // inside is filled.
            isOuter[i] = !tessellatePathFilled(even, outside) &&
                tessellatePathFilled(even, outside + tessellatePathOwn(even, area, i))
        }
        val holesOf = arrayOfNulls<ArrayList<Int>>(n)
        for (o in 0 until n) {
            if (isOuter[o]) continue
            // Only loops with filled space outside and empty space inside become holes.
            if (!tessellatePathFilled(even, nest[o]) ||
                tessellatePathFilled(even, nest[o] + tessellatePathOwn(even, area, o))
            ) continue
            var p = parent[o]
            // Walks up to the nearest outer ancestor; a hole with no outer ancestor is dropped.
            while (p >= 0 && !isOuter[p]) p = parent[p]
            if (p >= 0) (holesOf[p] ?: ArrayList<Int>().also { holesOf[p] = it }).add(o)
        }
        for (o in 0 until n) {
            if (!isOuter[o]) continue
            val holes = holesOf[o]
            when {
                holes == null -> fillPolygonPx(contour[o], contour[o].size / 2, color, false)
                else -> fillWithHoles(contour, area, o, holes, color)
            }
        }
        // Paths with several loops are always reported as not convex.
        return false
    }

    /**
     * Fills outer loop [o] minus its [holes] (contour indices) by bridging the holes into one polygon and
     * ear-clipping it, then fades the ring edges when antialiased.
     */
    private fun fillWithHoles(contours: List<FloatArray>, area: FloatArray, o: Int, holes: List<Int>, color: Int) {
        val c = mulAlpha(color, state.alpha)
        if (invisible(c)) return
        val rings = ArrayList<FloatArray>(2 * holes.size + 2)
        var poly = fillWithHolesRing(rings, contours[o], if (area[o] > 0) 1f else -1f)
        // Bridging and ear clipping expect the outer loop with positive area and each hole wound
        // the opposite way.
        poly = if (area[o] > 0) poly else reversed(poly)
        // Sorting by minimum x keeps the bridging order the same from run to run.
        for (h in holes.sortedBy { minX(contours[it]) }) {
            val hr = fillWithHolesRing(rings, contours[h], if (area[h] > 0) -1f else 1f)
            poly = bridge(poly, if (area[h] > 0) reversed(hr) else hr)
        }
        if (!recording) beginWhite() // the triangles sample the atlas's white texel
        val uvx = 1f / 512f
        val uvy = 1f / 512f
        val tri = earClip(poly, poly.size / 2)
        var i = 0
        while (i < tri.size) {
            val a = tri[i] * 2
            // Each triangle is emitted as a quad whose last vertex repeats the third.
            val b = tri[i + 1] * 2
            val d = tri[i + 2] * 2
            quadVerts(
                poly[a], poly[a + 1], uvx, uvy, c,
                poly[b], poly[b + 1], uvx, uvy, c,
                poly[d], poly[d + 1], uvx, uvy, c,
                poly[d], poly[d + 1], uvx, uvy, c
            )
            i += 3
        }
        if (!antiAliased) return
        // Same RGB with zero alpha, so the fade ends fully transparent.
        val clearC = c and 0x00FFFFFF
        // rings holds inner/outer pairs, one pair per loop.
        for (r in rings.indices step 2) { // fade each ring edge outward
            val inner = rings[r]
            val outer = rings[r + 1]
            val m = inner.size / 2
            for (e in 0 until m) {
                val a = e * 2
                val b = ((e + 1) % m) * 2
                quadVerts(
                    inner[a], inner[a + 1], uvx, uvy, c,
                    outer[a], outer[a + 1], uvx, uvy, clearC,
                    outer[b], outer[b + 1], uvx, uvy, clearC,
                    inner[b], inner[b + 1], uvx, uvy, c
                )
            }
        }
    }

    /** Min x — the deterministic pre-bridge hole sort key. */
    private fun minX(p: FloatArray): Float {
        // An empty loop yields Float.MAX_VALUE.
        var m = Float.MAX_VALUE
        var i = 0
        while (i < p.size) { m = minOf(m, p[i]); i += 2 }
        return m
    }

    /** [p] flipped direction (x,y interleaved). */
    private fun reversed(p: FloatArray): FloatArray {
        val n = p.size / 2
        return FloatArray(p.size) { i ->
            if (i % 2 == 0) p[(n - 1 - i / 2) * 2] else p[(n - 1 - i / 2) * 2 + 1]
        }
    }

    /** Whether every vertex of [p] lies inside [outer]. */
    private fun inLoop(outer: FloatArray, p: FloatArray): Boolean {
        var i = 0
        while (i < p.size) {
            if (!pointInLoop(outer, p[i], p[i + 1])) return false
            i += 2
        }
        return true
    }

    /** Even-odd point-in-polygon over an interleaved x,y loop. */
    private fun pointInLoop(p: FloatArray, x: Float, y: Float): Boolean {
        var inside = false
        val n = p.size / 2
        var j = n - 1
        for (i in 0 until n) {
            val yi = p[i * 2 + 1]
            val yj = p[j * 2 + 1]
            // The half-open comparison counts a vertex that sits exactly at y only once. When it
            // holds, yj differs from yi, so the division is never by zero.
            if (yi > y != yj > y && x < (p[j * 2] - p[i * 2]) * (y - yi) / (yj - yi) + p[i * 2]) inside = !inside
            j = i
        }
        return inside
    }

    /** Joins [hole] into [outer] through a bridge from the hole's leftmost vertex to a visible outer vertex. */
    private fun bridge(outer: FloatArray, hole: FloatArray): FloatArray {
        val no = outer.size / 2
        val nh = hole.size / 2
        var hi = 0
        // Leftmost hole vertex; ties go to the smaller y.
        for (i in 1 until nh) if (hole[i * 2] < hole[hi * 2] ||
            (hole[i * 2] == hole[hi * 2] && hole[i * 2 + 1] < hole[hi * 2 + 1])) hi = i
        val hx = hole[hi * 2]
        val hy = hole[hi * 2 + 1]
        var m = -1
        var qx = -3.4e38f
        var touched = false
        for (i in 0 until no) { // cast left, take the nearest crossing's rightward endpoint
            val i2 = bridgeNext(no, i)
            // Only edges whose y falls from i to i2 and spans hy are counted. Horizontal edges are
            // skipped, which also keeps the division nonzero.
            if (hy <= bridgeY(outer, i) && hy >= bridgeY(outer, i2) && bridgeY(outer, i2) != bridgeY(outer, i)) {
                val ix = bridgeX(outer, i) + (hy - bridgeY(outer, i)) *
                    (bridgeX(outer, i2) - bridgeX(outer, i)) / (bridgeY(outer, i2) - bridgeY(outer, i))
                if (ix <= hx && ix > qx) {
                    qx = ix
                    m = if (bridgeX(outer, i) < bridgeX(outer, i2)) i else i2
                    // An exact hit means the hole point lies on the edge, so the visibility search
                    // below is skipped.
                    if (ix == hx) { touched = true; break }
                }
            }
        }
        // The fallback is the outer vertex nearest the hole point.
        if (m < 0) { // no crossing (degenerate): simply the nearest outer vertex
            var best = Float.MAX_VALUE
            for (i in 0 until no) {
                val d = hypot(bridgeX(outer, i) - hx, bridgeY(outer, i) - hy)
                if (d < best) { best = d; m = i }
            }
        } else if (!touched) {
            // among outer vertices inside the triangle of hole point, hit and m, pick the smallest slope |dy|/dx
            val stop = m
            val mx = bridgeX(outer, m)
            val my = bridgeY(outer, m)
            var bestTan = Float.MAX_VALUE
            var p = m
            do {
                val px = bridgeX(outer, p)
                val py = bridgeY(outer, p)
                val ax = if (hy < my) hx else qx
                val cx = if (hy < my) qx else hx
                val inTri = (cx - px) * (hy - py) >= (ax - px) * (hy - py) &&
                    (ax - px) * (my - py) >= (mx - px) * (hy - py) &&
                    (mx - px) * (hy - py) >= (cx - px) * (my - py)
                // hx != px keeps the slope division finite.
                if (hx >= px && px >= mx && hx != px && inTri) {
                    val tan = abs(hy - py) / (hx - px)
                    // Whether the bridge from p towards the hole point runs inside the polygon at p.
                    val pp = bridgePrev(no, p)
                    val np = bridgeNext(no, p)
                    val inC = if (bridgeArAt(outer, pp, p, np) < 0) {
                        bridgeAr(px, py, hx, hy, bridgeX(outer, np), bridgeY(outer, np)) >= 0 &&
                            bridgeAr(px, py, bridgeX(outer, pp), bridgeY(outer, pp), hx, hy) >= 0
                    } else {
                        bridgeAr(px, py, hx, hy, bridgeX(outer, pp), bridgeY(outer, pp)) < 0 ||
                            bridgeAr(px, py, bridgeX(outer, np), bridgeY(outer, np), hx, hy) < 0
                    }
                    val mSeg = bridgeArAt(outer, bridgePrev(no, m), m, bridgePrev(no, p)) < 0 &&
                        bridgeArAt(outer, bridgeNext(no, p), m, bridgeNext(no, m)) < 0
                    if (inC && (tan < bestTan || (tan == bestTan && (px > bridgeX(outer, m) ||
                            (px == bridgeX(outer, m) && mSeg))))) {
                        m = p
                        bestTan = tan
                    }
                }
                p = bridgeNext(no, p)
            } while (p != stop)
        }
        // no + nh + 2 vertices, because outer vertex m and hole vertex hi each appear twice to
        // form the two sides of the bridge.
        val poly = FloatArray((no + nh + 2) * 2)
        var k = 0
        for (i in 0..m) { poly[k++] = outer[i * 2]; poly[k++] = outer[i * 2 + 1] }
        for (step in 0..nh) { // hole, starting at hi, back to hi
            val i = (hi + step) % nh
            poly[k++] = hole[i * 2]
            poly[k++] = hole[i * 2 + 1]
        }
        for (i in m until no) { poly[k++] = outer[i * 2]; poly[k++] = outer[i * 2 + 1] }
        return poly
    }

    override fun strokePolylineGradient(
        points: FloatArray,
        closed: Boolean,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        gradient: PolyGradient,
        strokeWidth: Float,
        cap: Int,
        join: Int
    ) = strokePolylineGradient(points, closed, x, y, w, h, gradient, strokeWidth, cap, join, DEFAULT_MITER_LIMIT)

    override fun strokePolylineGradient(
        points: FloatArray,
        closed: Boolean,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        gradient: PolyGradient,
        strokeWidth: Float,
        cap: Int,
        join: Int,
        miterLimit: Float
    ) {
        // A zero or negative gradient box draws nothing.
        if (w <= 0f || h <= 0f) return
        val img = gradient as? PolyImageFill
        val ppp = deviceScale()
        val tex = img?.bitmap ?: if (gradient.linear) {
            ramp(gradient)
        } else {
            boxRaster(gradient, w / h, w * ppp, h * ppp)
        }
        // The texture is still built before this return; only drawing is skipped.
        if (cpuOnly) return
        val glyph = if (img == null && (!gradient.linear || inRamp(gradient, x, y, w, h))) atlasBitmap(tex) else null
        begin(glyph?.page ?: bitmapTexture(tex), false)
        val s = state
        // Captures the transform and box at call time, so the gradient maps to where the stroke
        // was issued.
        shadeSx = s.sx
        shadeSy = s.sy
        shadeTx = s.tx
        shadeTy = s.ty
        shadeX = x
        shadeY = y
        shadeW = w
        shadeH = h
        shadeGlyph = glyph
        shading = gradient
        try {
            // Opaque white base colour, so the shading alone supplies the colour.
            strokePolyline(points, closed, -1, strokeWidth, cap, join, miterLimit)
        } finally {
            // Cleared in finally so later strokes are never gradient-filled after an exception.
            shading = null
            shadeGlyph = null
        }
    }

    override fun strokePolyline(points: FloatArray, closed: Boolean, color: Int, strokeWidth: Float, cap: Int, join: Int) =
        strokePolyline(points, closed, color, strokeWidth, cap, join, DEFAULT_MITER_LIMIT)

    public override fun strokePolyline(
        points: FloatArray,
        closed: Boolean,
        color: Int,
        strokeWidth: Float,
        cap: Int,
        join: Int,
        miterLimit: Float,
    ) {
        beginDraw()
        if (points.size < 4 || strokeWidth <= 0f) return
        if (state.clip != null) {
            var minX = Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            for (i in 0 until (points.size / 2)) {
                // Each point is an x,y pair, so the loop runs over points.size / 2 vertices.
                minX = min(minX, points[i * 2])
                maxX = max(maxX, points[i * 2])
                minY = min(minY, points[i * 2 + 1])
                maxY = max(maxY, points[i * 2 + 1])
            }
            // The cull margin covers miter tips and square caps. For example, width 4 with
            // miterLimit 10 gives a reach of 2 * 10 = 20 on every side.
            val reach = strokeWidth / 2f * max(miterLimit, 2f)
            if (culled(minX - reach, minY - reach, maxX + reach, maxY + reach, 2f * max(miterLimit, 2f))) return
        }
        val p = dedupe(points)
        // One point remains after dedupe. Cap 0 draws nothing, cap 1 draws a disc of diameter
        // strokeWidth, and any other cap draws a square.
        if (p.size == 2) {
            if (cap == 0) return
            rect(p[0] - strokeWidth / 2f, p[1] - strokeWidth / 2f, strokeWidth, strokeWidth, color,
                if (cap == 1) strokeWidth / 2f else 0f)
            return
        }
        // A repeated first/last point closes the loop even when closed is false.
        val closed = (closed || length(points[0] - points[points.size - 2], points[1] - points[points.size - 1]) <= 0.001f) &&
            p.size >= 6
        transformInPlace(p)
        val n = p.size / 2
        if (n < 2) return
        val swPx = strokeWidth * scaleAvg()
        // Sub-pixel widths scale alpha by the width. A 0.4px antialiased stroke draws 1px wide at
        // 40% alpha.
        val c = mulAlpha(color, if (swPx < 1f && antiAliased) swPx else 1f)
        val half = max(swPx, 1f) / 2f // sub-pixel widths render at minimum thickness (alpha carries the rest)
        if (!closed && cap == 2) {
            // Square caps extend both endpoints.
            strokePolylineExtend(p, half, 0, 1)
            strokePolylineExtend(p, half, n - 1, n - 2)
        }
        // Arc steps grow with the square root of the half width.
        val arcSegs = max(4, min(32, ceil(3.2f * sqrt(half)).toInt()))
        val round = join == 1
        val per = if (round) arcSegs + 3 else 5 // max vertices per side one join can emit
        val left = FloatArray(n * per * 2)
        val right = FloatArray(n * per * 2)
        val lo = Ref.IntRef()
        val ro = Ref.IntRef()
        // A closed loop has n segments, because the last one runs from the final point back to
        // point 0.
        val segCount = if (closed) n else n - 1
        val dir = FloatArray(n * 2)
        val len = FloatArray(n)
        for (s in 0 until segCount) {
            val j = (s + 1) % n
            val dx = p[j * 2] - p[s * 2]
            val dy = p[j * 2 + 1] - p[s * 2 + 1]
            val l = length(dx, dy)
            dir[s * 2] = dx / l
            dir[s * 2 + 1] = dy / l
            len[s] = l
        }
        val turns = FloatArray(n)
        for (i in 0 until n) {
            if (closed || (i != 0 && i != n - 1)) {
                val a = (i + n - 1) % n
                // The turn at a vertex is the signed angle between its incoming and outgoing
                // directions. Turns under 0.001 rad count as straight. Open endpoints keep 0.
                val t =
                    atan2(
                        (dir[a * 2] * dir[i * 2 + 1] - dir[a * 2 + 1] * dir[i * 2]).toDouble(),
                        (dir[a * 2] * dir[i * 2] + dir[a * 2 + 1] * dir[i * 2 + 1]).toDouble(),
                    ).toFloat()
                if (abs(t) >= 0.001f) turns[i] = t
            }
        }
        for (i in 0 until n) {
            // Open endpoints have only one adjacent segment, so both of their normals come from
            // it.
            val a = if (!closed && i <= 0) 0 else (i + n - 1) % n
            val b = if (!closed && i >= n - 1) n - 2 else i
            val n0x = -dir[a * 2 + 1]
            val n0y = dir[a * 2]
            val n1x = -dir[b * 2 + 1]
            val n1y = dir[b * 2]
            val mx = (n0x + n1x) / 2f
            val my = (n0y + n1y) / 2f
            val d2 = mx * mx + my * my
            val px = p[i * 2]
            val py = p[i * 2 + 1]
            val turn = turns[i]
            if (turn == 0f) {
                // With no turn, the averaged normal has unit length (d2 = 1), so k is just half.
                val k = half / d2
                strokePolylinePut(left, lo, right, ro, false, px + mx * k, py + my * k, px - mx * k, py - my * k)
                continue
            }
            // A positive turn puts the outer side of the corner on the right array.
            val rightOuter = turn > 0f
            val side = if (rightOuter) -1f else 1f
            val hx = half * side
            val ox0 = px + n0x * hx
            val oy0 = py + n0y * hx
            val ox1 = px + n1x * hx
            val oy1 = py + n1y * hx
            // The inner offsets may only meet at the miter point if the inner corner, half *
            // tan(turn / 2) along each segment, fits in the room the neighbouring segments leave.
            // If they don't meet, the inner side pivots on the vertex itself and gets extra offset
            // points before and after.
            val meet = d2 > 1e-6f &&
                half * tan(abs(turn) / 2f) <=
                min(strokePolylineRoom(turns, len, a, a, turn), strokePolylineRoom(turns, len, b, (i + 1) % n, turn))
            val cx = if (meet) px - mx * hx / d2 else px
            val cy = if (meet) py - my * hx / d2 else py
            if (!meet) strokePolylinePut(left, lo, right, ro, rightOuter, ox0, oy0, px - n0x * hx, py - n0y * hx)
            if (round) {
                // Arc steps scale with the turn, at arcSegs steps per PI. With arcSegs 7 and turn
                // PI/2 this gives 4 steps, which is 5 points.
                val steps = max(1, ceil(arcSegs * abs(turn) / PI.toFloat()).toInt())
                val a0 = atan2((n0y * side).toDouble(), (n0x * side).toDouble()).toFloat()
                for (s in 0..steps) {
                    val ang = a0 + turn * s / steps
                    strokePolylinePut(
                        left,
                        lo,
                        right,
                        ro,
                        rightOuter,
                        px + cos(ang) * half,
                        py + sin(ang) * half,
                        cx,
                        cy,
                    )
                }
            } else if (join == 0 && d2 > 1e-6f && d2 * miterLimit * miterLimit >= 1f) {
                // A miter tip lies half / sqrt(d2) from the vertex. It is kept only when that
                // distance is at most miterLimit * half. Otherwise the bevel branch draws the
                // corner.
                if (!meet) strokePolylinePut(left, lo, right, ro, rightOuter, ox0, oy0, cx, cy)
                strokePolylinePut(
                    left,
                    lo,
                    right,
                    ro,
                    rightOuter,
                    px + mx * hx / d2,
                    py + my * hx / d2,
                    cx,
                    cy,
                )
                if (!meet) strokePolylinePut(left, lo, right, ro, rightOuter, ox1, oy1, cx, cy)
            } else {
                // Joins that are neither round nor an allowed miter are beveled with the two outer
                // offset points.
                strokePolylinePut(left, lo, right, ro, rightOuter, ox0, oy0, cx, cy)
                strokePolylinePut(left, lo, right, ro, rightOuter, ox1, oy1, cx, cy)
            }
            if (!meet) strokePolylinePut(left, lo, right, ro, rightOuter, ox1, oy1, px - n1x * hx, py - n1y * hx)
        }
        // The point count comes from the left side and is also used to index the right side.
        val m = lo.element / 2
        // Both arrays are trimmed to their filled length. The copy is skipped only when the array
        // is exactly full.
        val l = if (lo.element == left.size) left else left.copyOf(lo.element)
        val r = if (ro.element == right.size) right else right.copyOf(ro.element)
        if (closed) {
            // Non-convex or inconsistently wound loops may overlap themselves.
            val leftOuter = abs(signedArea(l, m)) >= abs(signedArea(r, m))
            val outerRing = if (leftOuter) l else r
            val innerRing = if (leftOuter) r else l
            if (
                !isConvexLoop(p, n) ||
                !isConvexLoop(innerRing, m) ||
                (signedArea(innerRing, m) > 0f) != (signedArea(outerRing, m) > 0f)
            ) {
                selfOverlapping()
            }
            strokeRing(outerRing, innerRing, m, c, null, half * 2f > 1.001f || !antiAliased)
            return
        }
        // Open polylines with more than two points may overlap themselves.
        if (n > 2) selfOverlapping()
        // Round caps add arcSegs - 1 interior points per end. Square caps were already applied by
        // extending the endpoints.
        val segs = if (cap == 1) arcSegs else 0
        val ce = (segs - 1).coerceAtLeast(0)
        // The outline runs along the left side, then the end cap, then the right side reversed,
        // then the start cap.
        val out = FloatArray((m * 2 + ce * 2) * 2)
        val o = Ref.IntRef()
        for (i in 0 until m) {
            out[o.element++] = l[i * 2]
            out[o.element++] = l[i * 2 + 1]
        }
        strokePolylineCap(p, segs, out, o, half, n - 1, l, m - 1)
        for (i in m - 1 downTo 0) {
            out[o.element++] = r[i * 2]
            out[o.element++] = r[i * 2 + 1]
        }
        strokePolylineCap(p, segs, out, o, half, 0, r, 0)
        val total = o.element / 2
        // This holds m - 1 body quads plus ce fan triangles per cap. Each triangle is stored as a
        // quad with its last index repeated.
        val quads = IntArray((m - 1 + ce * 2) * 4)
        val q = Ref.IntRef()
        for (k in 0 until m - 1) strokePolylineQuad(quads, q, k, k + 1, strokePolylineRi(m, ce, k + 1), strokePolylineRi(m, ce, k))
        for (j in 0 until ce) strokePolylineQuad(quads, q, m - 1, m + j, m + j + 1, m + j + 1)
        for (j in 0 until ce) {
            strokePolylineQuad(
                quads,
                q,
                strokePolylineRi(m, ce, 0),
                strokePolylineRi(m, ce, 0) + 1 + j,
                (strokePolylineRi(m, ce, 0) + 2 + j) % total,
                (strokePolylineRi(m, ce, 0) + 2 + j) % total,
            )
        }
        fillPolygonPx(out, total, c, false, null, false, quads)
    }

    // region text
    public override fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont) {
        glyphs(text, x, y, color, font, 0f, false, true)
    }

    public override fun text(
        text: String,
        x: Float,
        y: Float,
        color: Int,
        font: PolyFont,
        letterSpacing: Float,
    ) {
        glyphs(text, x, y, color, font, 0f, false, true, letterSpacing)
    }

    public override fun text(
        text: String,
        x: Float,
        y: Float,
        color: Int,
        font: PolyFont,
        letterSpacing: Float,
        skewX: Float,
    ) {
        // When sy is 0 the shear is skipped, which avoids dividing by zero.
        if (skewX == 0f || state.sy == 0f) {
            text(text, x, y, color, font, letterSpacing)
        } else {
            // The skew is converted to device space. shearBase is the device y of the baseline.
            shearX = skewX * state.sx / state.sy
            shearBase = y * state.sy + state.ty
            glyphs(text, x, y, color, font, 0f, false, true, letterSpacing)
            // Shear is reset so later runs draw unsheared.
            shearX = 0f
        }
    }

    public override fun textOutline(text: String, x: Float, y: Float, color: Int, font: PolyFont, width: Float) {
        glyphs(text, x, y, color, font, width * scaleAvg(), true, true)
    }

    // Draws text as a stroked ring outline.
    internal fun textStroke(
        text: String,
        x: Float,
        y: Float,
        color: Int,
        font: PolyFont,
        letterSpacing: Float,
        skewX: Float,
        width: Float,
    ) {
        // A width of zero or less falls back to a 1px stroke, which is radius 0.5.
        val radius = (if (width > 0f) width * scaleAvg() else 1f) / 2f // half the stroke width in device pixels
        if (skewX != 0f && state.sy != 0f) {
            shearX = skewX * state.sx / state.sy
            shearBase = y * state.sy + state.ty
        }
        glyphs(text, x, y, color, font, radius, true, true, letterSpacing, ring = true)
        shearX = 0f
    }

    private fun glyphs(
        text: String,
        x: Float,
        y: Float,
        color: Int,
        font: PolyFont,
        outlinePx: Float,
        round: Boolean,
        subpixel: Boolean,
        letterSpacing: Float = 0f,
        ring: Boolean = false,
    ) {
        beginDraw()
        // Outlined glyphs overlap their neighbours.
        if (outlinePx > 0f) selfOverlapping()
        // Text is culled to a band from 3 font sizes above the baseline to 2 below it, widened by
        // the outline.
        if (lineCulled(y - font.size * TEXT_ASCENT_REACH, y + font.size * TEXT_DESCENT_REACH, outlinePx)) {
            return // entirely outside the clipped area
        }
        val r = PolyGlyphPage.rasterizer ?: return // not configured: quiet no-op
        val f = face(r, font.name) ?: return
        glyphRun(r, text, 0, text.length, x, y, color, f, font.size, outlinePx, round, subpixel, letterSpacing, ring)
    }

    // Small round-robin cache of faces by name; cleared when the rasterizer or the font revision changes.
    private fun face(r: PolyGlyphPage.Rasterizer, name: String): Face? {
        val revision = FontManager.revision
        if (r !== faceSource || revision != faceRevision) {
            faceSource = r
            faceRevision = revision
            faceNames.fill(null)
            faceValues.fill(null)
        }
        // A cached null face is returned as-is, with no new lookup, until its slot is reused.
        for (i in faceNames.indices) if (faceNames[i] == name) return faceValues[i]
        val f = r.face(name)
        faceNames[faceNext] = name
        faceValues[faceNext] = f
        // The cache holds four entries, and the oldest one is overwritten.
        faceNext = (faceNext + 1) % faceNames.size
        return f
    }

    // Missing primary glyphs use Emoji for emoji presentation and unifont elsewhere.
    private fun fallbackFace(r: PolyGlyphPage.Rasterizer, cp: Int, next: Int): Face? {
        // U+FE0F after an emoji-capable code point requests emoji presentation.
        if (isEmojiPresentation(cp) || (next == 0xFE0F && isEmoji(cp))) {
            val f = r.emoji()
            if (f != null && f.glyph(cp) != 0) return f
        }
        return face(r, "unifont")
    }

    private fun runAtlasFor(f: Face): Atlas = if (runRing) PolyGlyphPage.ringAtlas(f, runBucket, runOutline)
    else PolyGlyphPage.glyphAtlas(f, runBucket, runOutline, runRound, runLum)

    // Route between the shared atlas and the no-atlas fallback.
    private fun runGlyph(f: Face, id: Int, phase: Int): Glyph? {
        // Without a shared atlas in cpuOnly mode, no glyph is drawn, but the pen still advances.
        if (!sharedAtlas) return if (cpuOnly) null else PolyGlyphPage.cpuGlyph(
            f,
            runBucket,
            id,
            runOutline,
            runRound,
            phase,
            runLum,
            runRing,
        )
        if (f !== runFace && f !== runFallback) {
            // Switched fallback faces: cache its atlas once for the run
            runFallback = f
            if (!cpuOnly) runFallbackAtlas = runAtlasFor(f)
        }
        val a = if (f === runFace) runAtlas else runFallbackAtlas
        if (a != null) return PolyGlyphPage.glyph(a, f, runBucket, id, runOutline, runRound, phase, runLum)
        // Without an atlas nothing is drawn now. Plain glyphs are queued for rasterization
        // instead.
        if (runOutline <= 0f) PolyGlyphPage.prerasterize(f, runBucket, id, phase)
        return null
    }

    private fun glyphRun(
        r: PolyGlyphPage.Rasterizer,
        text: String,
        start: Int,
        end: Int,
        x: Float,
        y: Float,
        color: Int,
        face: Face,
        size: Float,
        outlinePx: Float,
        round: Boolean,
        subpixel: Boolean,
        letterSpacing: Float,
        ring: Boolean = false,
    ) {
        val c = mulAlpha(color, state.alpha)
        if (invisible(c)) return // do not open an atlas for invisible text
        var k = state.glyphScale
        val ax = abs(state.sx)
        val ay = abs(state.sy)
        val big = max(ax, ay)
        // For example, size 9 at scale 2 with glyphScale 1 gives raw = 72 and bucket 72.
        val raw = size * big / k * 4f
        // This also rejects NaN, zero and negative sizes.
        if (!(raw > 0f) || raw.isInfinite()) return
        val outline = outlinePx / k // device px -> glyph-local px
        var bucket = raw.roundToInt()
        // Outlines use no luminance bucket.
        val lum = if (outline > 0f) -1 else PolyMaskGamma.bucket(color)
        if (outline <= 0f && !cpuOnly && sharedAtlas) {
            // Snap to an animated bucket and fold the difference into the scale.
            val snapped = PolyGlyphPage.animatedBucket(face, bucket, lum)
            if (snapped != bucket) {
                // For example, bucket 72 snapped to 64 gives k *= 1.125, so the device size stays
                // the same.
                k *= bucket.toFloat() / snapped
                bucket = snapped
            }
        }
        // With ax 2, ay 1 and k 1, this gives kx = 1 and ky = 0.5.
        val kx = k * ax / big // per-axis device stretch relative to the isotropic bucket
        val ky = k * ay / big
        runFace = face
        runBucket = bucket
        runOutline = outline
        runRound = round
        runLum = lum
        runRing = ring && outline > 0f
        runAtlas = if (!cpuOnly && sharedAtlas) runAtlasFor(face) else null
        runFallback = null
        runFallbackAtlas = null
        val s = state
        val deviceY = y * s.sy + s.ty
        val emoji = r.emoji()
        var penX = x
        var kernGlyph = 0
        var i = start
        while (i < end) {
            val at = i
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            if (PolyGlyphPage.isIgnorable(cp)) continue // ignorable code points draw nothing
            var f = face
            var id: Int
            // Sequences are only tried when another code point follows. A result of 0 means no
            // sequence matched.
            val sequence = if (emoji != null && i < end) PolyGlyphPage.sequence(emoji, text, at, end) else 0L
            if (sequence != 0L) {
                // The high 32 bits carry the glyph id, the low 32 bits the text index after the sequence.
                f = emoji!!
                id = (sequence ushr 32).toInt()
                i = sequence.toInt()
            } else {
                id = face.glyph(cp)
                // Whitespace never uses a fallback. If no fallback has the glyph, id stays 0 from
                // the primary face.
                if (id == 0 && !Character.isWhitespace(cp)) {
                    val n = if (i < end) text.codePointAt(i) else 0
                    val other = fallbackFace(r, cp, n)
                    val fid = other?.glyph(cp) ?: 0
                    if (fid != 0) {
                        f = other!!
                        id = fid
                    }
                }
            }
            // Only consecutive primary-face glyphs kern. Any other glyph resets the pair.
            val kernable = f === face && id != 0 && sequence == 0L && PolyGlyphPage.kernable(cp)
            if (kernable && kernGlyph != 0) penX += face.kern(kernGlyph, id) * size
            kernGlyph = if (kernable) id else 0
            val sx = penX * s.sx + s.tx

            // Fast path: unit stretch places glyphs at integer device pixels
            if (kx == 1f && ky == 1f) {
                // Phase is in quarter pixels. For sx = 10.9, base is 10 and phase rounds to 4,
                // which carries over to base 11 and phase 0.
                var base = if (subpixel) floor(sx).toInt() else sx.roundToInt()
                var phase = if (subpixel) ((sx - base) * 4f).roundToInt() else 0
                if (phase == 4) {
                    base++
                    phase = 0
                }
                val g = runGlyph(f, id, phase)
                if (g != null) {
                    val px = base + g.offX
                    // The baseline snaps to a whole device pixel on this path.
                    val py = deviceY.roundToInt() + g.offY
                    begin(g.page, false)
                    glyphQuad(
                        px.toFloat(),
                        py.toFloat(),
                        (px + g.w).toFloat(),
                        (py + g.h).toFloat(),
                        g.u0,
                        g.v0,
                        g.u1,
                        g.v1,
                        if (g.color) c or 0x00FFFFFF else c,
                    )
                }
                penX += f.advance(id) * size + letterSpacing
                continue
            }

            // The phase is truncated to 0..3 here. The glyph was rasterized shifted by phase / 4,
            // so the quad is moved back by that amount.
            val phase = if (subpixel) ((sx - floor(sx)) * 4f).toInt() else 0
            val g = runGlyph(f, id, phase)
            if (g != null) {
                val px = sx + (g.offX - phase / 4f) * kx
                val py = deviceY + g.offY * ky
                begin(g.page, false)
                glyphQuad(
                    px,
                    py,
                    px + g.w * kx,
                    py + g.h * ky,
                    g.u0,
                    g.v0,
                    g.u1,
                    g.v1,
                    if (g.color) c or 0x00FFFFFF else c,
                )
            }
            penX += f.advance(id) * size + letterSpacing
        }
        // Run state is cleared so a later run cannot reuse these atlases.
        runFace = null
        runAtlas = null
        runFallback = null
        runFallbackAtlas = null
        runRing = false
    }

    // Top of line [index], snapped so the line starts on a device pixel unless the state is
    // rotated or degenerate.
    private fun mcLineTop(y: Float, index: Int, scale: Float): Float {
        val step = index * 9f * scale
        val s = state
        if (s.rot != null || s.sy == 0f) return y + step
        val ty = y * s.sy + s.ty
        val sy = step * s.sy
        // The line offset and the translation are rounded separately, so every line starts on a
        // device pixel. With y=10, index 1, scale 1, sy=1.5, ty=0: device top 15, step 13.5 rounds
        // to 14, so the result is 19.333 and 19.333*1.5 = 29.
        return y + step + (ty.roundToInt() - ty + sy.roundToInt() - sy) / s.sy
    }

    // Index of the first pixel whose center lies at or past [edge], less a 1/512 px tolerance.
    private fun coveredFrom(edge: Float): Float {
        // Edge 10.5 gives 10, since pixel 10's centre is at 10.5; edge 10.6 gives 11.
        return ceil(edge - 0.5f - (1f / 512f))
    }

    // A glyph quad, sheared along x around [shearBase] when [shearX] is set; with a positive
    // factor the top leans right.
    private fun glyphQuad(x0: Float, y0: Float, x1: Float, y1: Float, u0: Float, v0: Float, u1: Float, v1: Float, color: Int) {
        if (shearX == 0f) {
            quadPx(x0, y0, x1, y1, u0, v0, u1, v1, color)
            return
        }
        // A point above the baseline (smaller y) shifts right. With shearX=0.25, shearBase=8 and
        // y0=0, the top edge moves 2 px.
        val s0 = shearX * (shearBase - y0)
        val s1 = shearX * (shearBase - y1)
        vertex(x0 + s0, y0, u0, v0, color)
        vertex(x0 + s1, y1, u0, v1, color)
        vertex(x1 + s1, y1, u1, v1, color)
        vertex(x1 + s0, y0, u1, v0, color)
    }

    override fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float) =
        mcText(text, x, y, color, shadow, scale, literal = false)

    override fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float, literal: Boolean) {
        if (cpuOnly) return
        // Obfuscated text goes through the animated path so its glyphs can be scrambled.
        if (!literal && mcObfuscates(text)) {
            val snap = snapMcX
            mcAnimated(text, x, y, scale) { mcTextDrawn(text, x, y, color, shadow, scale, false, snap, mcStandIns(text)) }
            return
        }
        mcTextDrawn(text, x, y, color, shadow, scale, literal, snapMcX, null)
    }

    private fun mcTextDrawn(
        text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float,
        literal: Boolean, snap: Boolean, standIns: IntArray?,
    ) {
        val x = if (snap) mcLineLeft(x) else x
        if (shadow) {
            beginDraw()
            // The shadow is drawn first, offset by one scaled pixel right and down, so the main
            // text covers it.
            mcLines(text, x + scale, y, scale, color, scale, true, literal, standIns)
        }
        beginDraw()
        mcLines(text, x, y, 0f, color, scale, false, literal, standIns)
    }

    // Draws an animated run; [x], [y], [w], [h] bound its ink. Subclasses may track the area,
    // the default just draws.
    protected open fun mcTextAnimated(x: Float, y: Float, w: Float, h: Float, draw: PolyTessellator.() -> Unit) {
        draw()
    }

    // Hands an obfuscated run to [mcTextAnimated] with its bounds, padded by 16 px at [scale].
    private fun mcAnimated(
        text: String, x: Float, y: Float, scale: Float,
        draw: PolyTessellator.() -> Unit,
    ) {
        var lines = 1
        var i = 0
        while (true) {
            val end = mcLineEnd(text, i)
            if (end >= text.length) break
            i = mcNextLine(text, end)
            lines++
        }
        // The height covers every line at 9 px each: "a\nb" at scale 2 gives 2*9*2 + 64 = 100.
        val pad = 16f * scale
        mcTextAnimated(
            x - pad, y - pad,
            McGlyphs.width(text, scale) + 2f * pad,
            ((lines - 1) * 9f + 9f) * scale + 2f * pad,
            draw,
        )
    }

    // Whether any line of [text] has a glyph under §k, when an obfuscation source is set.
    private fun mcObfuscates(text: String): Boolean {
        // The case-insensitive contains lets §K through as well. It is only a fast reject before
        // the exact scan.
        if (McGlyphs.obfuscate == null || !text.contains("§k", ignoreCase = true)) return false
        var i = 0
        while (true) {
            val end = mcLineEnd(text, i)
            var obf = false
            var j = i
            while (j < end) {
                val cp = text.codePointAt(j)
                j += Character.charCount(cp)
                // 167 is the section sign that starts a formatting code.
                if (cp != 167 || j >= end) {
                    if (obf) return true
                    continue
                }
                val code = text[j++].lowercaseChar()
                when {
                    code == 'k' -> obf = true
                    code == 'r' || code in '0'..'9' || code in 'a'..'f' -> obf = false
                    // Other formatting codes keep the current state.
                }
            }
            if (end >= text.length) return false
            i = mcNextLine(text, end)
        }
    }

    // Stand-in codepoints for the obfuscated glyphs, indexed by string position; null when no
    // obfuscation source is set.
    private fun mcStandIns(text: String): IntArray? {
        val ob = McGlyphs.obfuscate ?: return null
        // Entries are indexed by the absolute UTF-16 start of each codepoint; entries outside §k
        // runs stay 0.
        val out = IntArray(text.length)
        var i = 0
        while (true) {
            val end = mcLineEnd(text, i)
            var obf = false
            var j = i
            while (j < end) {
                val at = j
                val cp = text.codePointAt(j)
                j += Character.charCount(cp)
                if (cp != 167 || j >= end) {
                    if (obf) out[at] = ob(cp)
                    continue
                }
                val code = text[j++].lowercaseChar()
                when {
                    code == 'k' -> obf = true
                    code == 'r' || code in '0'..'9' || code in 'a'..'f' -> obf = false
                }
            }
            if (end >= text.length) return out
            i = mcNextLine(text, end)
        }
    }

    // Calls [emit] with the position and codepoint of each glyph under §k; §r or a colour code
    // ends the run.
    private inline fun mcEachObfuscated(text: String, emit: (Int, Int) -> Unit) {
        var i = 0
        while (true) {
            val end = mcLineEnd(text, i)
            var obf = false
            var j = i
            while (j < end) {
                val at = j
                val cp = text.codePointAt(j)
                j += Character.charCount(cp)
                if (cp != 167 || j >= end) {
                    if (obf) emit(at, cp)
                    continue
                }
                val code = text[j++].lowercaseChar()
                when {
                    code == 'k' -> obf = true
                    code == 'r' || code in '0'..'9' || code in 'a'..'f' -> obf = false
                }
            }
            if (end >= text.length) return
            i = mcNextLine(text, end)
        }
    }

    private fun mcLines(
        text: String, x: Float, y: Float, yBias: Float, color: Int, scale: Float,
        shadow: Boolean, literal: Boolean, standIns: IntArray?,
    ) {
        var i = 0
        var line = 0
        while (true) {
            val end = mcLineEnd(text, i)
            val yt = mcLineTop(y, line, scale) + yBias
            // Lines are culled with a margin of 16 scaled pixels above and below the 9-pixel line.
            if (!lineCulled(yt - MC_LINE_REACH * scale, yt + (MC_LINE_HEIGHT + MC_LINE_REACH) * scale, 0f)) {
                mcLine(text, i, end, x, yt, color, scale, shadow, literal, standIns)
            }
            if (end >= text.length) return
            i = mcNextLine(text, end)
            line++
        }
    }

    // End of the line starting at [start]: the next '\n' or '\r', or the text's length.
    private fun mcLineEnd(text: String, start: Int): Int {
        var i = start
        // A lone '\r' also ends a line.
        while (i < text.length && text[i] != '\n' && text[i] != '\r') i++
        return i
    }

    // [end] is the newline position [mcLineEnd] returned; a CRLF consumes both characters.
    private fun mcNextLine(text: String, end: Int): Int =
        if (text[end] == '\r' && end + 1 < text.length && text[end + 1] == '\n') end + 2 else end + 1

    // The glyph for [cp] from the current McGlyphs source, or null when no source is set.
    private fun mcGlyphFor(cp: Int): McGlyph? {
        val source = McGlyphs.source ?: return null
        val revision = FontManager.revision
        // Negative codepoints also skip the cache.
        if (cp !in 0 until MC_GLYPH_CACHE) return source(cp) // outside the cached range: asked every time
        var cache = mcCached
        var known = mcKnown
        // Both arrays are needed because a null glyph is a valid cached answer; known marks which
        // slots have been asked, so missing glyphs are not looked up again.
        if (cache == null || known == null) {
            cache = arrayOfNulls(MC_GLYPH_CACHE)
            known = BooleanArray(MC_GLYPH_CACHE)
            mcCached = cache
            mcKnown = known
            mcSource = source
            mcSourceRevision = revision
        } else if (source !== mcSource || revision != mcSourceRevision) {
            mcSource = source
            mcSourceRevision = revision
            cache.fill(null)
            known.fill(false)
        }
        if (known[cp]) return cache[cp]
        val g = source(cp)
        cache[cp] = g
        known[cp] = true
        return g
    }

    override fun mcText(
        text: String,
        x: Float,
        y: Float,
        color: Int,
        shadow: Boolean,
        scale: Float,
        literal: Boolean,
        snapX: Boolean,
    ) {
        withMcX(snapX) { if (literal) mcText(text, x, y, color, shadow, scale, literal = true) else mcText(text, x, y, color, shadow, scale) }
    }

    override fun mcTextOutline(text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float) =
        mcTextOutline(text, x, y, color, outlineColor, scale, literal = false)

    override fun mcTextOutline(text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float, literal: Boolean) {
        beginDraw()
        if (cpuOnly) return
        if (!literal && mcObfuscates(text)) {
            val snap = snapMcX
            mcAnimated(text, x, y, scale) { mcTextOutlined(text, x, y, color, outlineColor, scale, false, snap, mcStandIns(text)) }
            return
        }
        mcTextOutlined(text, x, y, color, outlineColor, scale, literal, snapMcX, null)
    }

    private fun mcTextOutlined(
        text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float,
        literal: Boolean, snap: Boolean, standIns: IntArray?,
    ) {
        val x = if (snap) mcLineLeft(x) else x
        // The outline is drawn first so the text lands on top of it.
        mcOutlineQuads(text, x, y, mulAlpha(outlineColor, state.alpha), scale, literal, standIns)
        if (standIns == null) {
            // snapX is false because x is already snapped above.
            mcText(text, x, y, color, shadow = false, scale, literal, snapX = false)
        } else {
            mcTextDrawn(text, x, y, color, shadow = false, scale, literal = false, snap = false, standIns)
        }
    }

    // Text that inverts what lies under it: the outline boxes are filled with [color] inside a
    // layer, then the text is drawn over them with blend mode 2. Without layer and blend support
    // the text is drawn plainly.
    internal fun mcTextStroke(text: String, x: Float, y: Float, color: Int, scale: Float, literal: Boolean, snapX: Boolean) {
        if (!layered || !blendSupported(2) || !McGlyphs.available()) {
            mcText(text, x, y, color, shadow = false, scale, literal, snapX)
            return
        }
        if (cpuOnly) return
        val standIns = if (!literal && mcObfuscates(text)) mcStandIns(text) else null
        val hold = snapMcX
        snapMcX = snapX
        try {
            val lx = if (snapMcX) mcLineLeft(x) else x
            val outerBlend = wantBlend
            // The layer takes the caller's blend mode, so the whole result composites as the
            // surrounding drawing would.
            saveLayerBlend(1f, outerBlend)
            blend(0)
            try {
                beginDraw()
                mcOutlineQuads(text, lx, y, mulAlpha(color, state.alpha), scale, literal, standIns)
                blend(2)
                beginDraw()
                // The text is opaque black drawn with mode 2 over the filled boxes inside the
                // layer.
                mcLines(text, lx, y, 0f, MC_PUNCH, scale, false, literal, standIns)
                blend(0)
            } finally {
                // The layer is restored before the outer blend mode is set again, even if drawing
                // throws.
                restore()
                blend(outerBlend)
            }
        } finally {
            snapMcX = hold
        }
    }

    // Fills the union of the glyph outline rectangles, in device pixels, with [c].
    private fun mcOutlineQuads(
        text: String, x: Float, y: Float, c: Int, scale: Float,
        literal: Boolean, standIns: IntArray?,
    ) {
        val ras = PolyGlyphPage.rasterizer
        // Nothing to draw for a transparent colour or without a rasterizer.
        if (c ushr 24 == 0 || ras == null) return
        var s = state
        var boxes = outlineBoxes
        var n = 0
        var lines = 0
        var i = 0
        while (true) {
            val end = mcLineEnd(text, i)
            // A single-line text is used as it is, without copying a substring.
            val row = if (i == 0 && end == text.length) text else text.substring(i, end)
            val line = lines++
            val mt = mcOutlineRects(ras, row, literal, sharedAtlas, standIns, i)
            val yt = mcLineTop(y, line, scale)
            var r = 0
            while (r < mt.size) {
                val ax = coveredFrom((x + mt[r] * scale) * s.sx + s.tx)
                val ay = coveredFrom((yt + mt[r + 1] * scale) * s.sy + s.ty)
                val bx = coveredFrom((x + mt[r + 2] * scale) * s.sx + s.tx)
                val by = coveredFrom((yt + mt[r + 3] * scale) * s.sy + s.ty)
                // Skip boxes that cover no whole pixel.
                if (ax != bx && ay != by) {
                    // The buffer doubles and is stored back, so later calls reuse the larger one.
                    if (n + 4 > boxes.size) {
                        boxes = boxes.copyOf(boxes.size * 2)
                        outlineBoxes = boxes
                    }
                    // min and max keep each box ordered when a negative scale flips it.
                    boxes[n++] = minOf(ax, bx)
                    boxes[n++] = minOf(ay, by)
                    boxes[n++] = maxOf(ax, bx)
                    boxes[n++] = maxOf(ay, by)
                }
                r += 4
            }
            if (end >= text.length) break
            i = mcNextLine(text, end)
        }
        if (n == 0) return
        beginWhite()
        // Fixed UV for the untextured fill.
        val wuv = 10f / 5120f
        if (lines == 1) { // a single line: draw the boxes as they are
            for (k in 0 until n step 4) {
                quadPx(boxes[k], boxes[k + 1], boxes[k + 2], boxes[k + 3], wuv, wuv, wuv, wuv, c)
            }
            return
        }
        // Several lines: split at every box edge in y and draw the x-union of the boxes spanning
        // each band, so overlapping boxes are not filled twice.
        val ys = FloatArray(n / 2)
        run {
            var m = 0
            var k = 1
            while (m < ys.size) { ys[m] = boxes[k]; ys[m + 1] = boxes[k + 2]; m += 2; k += 4 }
            ys.sort()
        }
        val order = (0 until n step 4).sortedBy { boxes[it + 1] }
        val active = ArrayList<Int>()
        var next = 0
        for (b in 0 until ys.size - 1) {
            val y0 = ys[b]
            val y1 = ys[b + 1]
            // Bands of zero height come from equal edges and draw nothing.
            if (y1 == y0) continue
            // Boxes whose bottom is at or above the band top no longer cover it.
            active.removeAll { boxes[it + 3] <= y0 }
            while (next < order.size && boxes[order[next] + 1] <= y0) active.add(order[next++])
            // Sorting by left edge lets overlapping or touching boxes merge into one run.
            active.sortBy { boxes[it] }
            var run0 = 0f
            // The run starts at negative infinity so the first box always opens a run; the initial
            // run0 is never drawn.
            var run1 = Float.NEGATIVE_INFINITY
            for (k in active) {
                if (boxes[k] > run1) {
                    if (run1 > run0) quadPx(run0, y0, run1, y1, wuv, wuv, wuv, wuv, c)
                    run0 = boxes[k]
                    run1 = boxes[k + 2]
                } else {
                    run1 = maxOf(run1, boxes[k + 2])
                }
            }
            if (run1 > run0) quadPx(run0, y0, run1, y1, wuv, wuv, wuv, wuv, c)
        }
    }

    override fun mcTextOutline(
        text: String,
        x: Float, y: Float,
        color: Int, outlineColor: Int,
        scale: Float,
        literal: Boolean,
        snapX: Boolean,
    ) {
        withMcX(snapX) {
            if (literal) mcTextOutline(text, x, y, color, outlineColor, scale, literal = true) else mcTextOutline(text, x, y, color, outlineColor, scale)
        }
    }

    private inline fun withMcX(snapX: Boolean, body: () -> Unit) {
        val hold = snapMcX
        snapMcX = snapX
        try {
            body()
        } finally {
            snapMcX = hold
        }
    }

    // [x] shifted so the line starts on a device pixel, unless the state is rotated or degenerate.
    private fun mcLineLeft(x: Float): Float {
        val s = state
        if (s.rot != null || s.sx == 0f) return x
        val tx = x * s.sx + s.tx
        // With x=5, sx=2, tx=0.3: device 10.3 rounds to 10, so x becomes 4.85 and 4.85*2+0.3 = 10.
        return x + (tx.roundToInt() - tx) / s.sx
    }

    /** A texture that [backdrop] samples in screen space. */
    protected class BackdropSource(
        val texture: Any,
        val width: Float,
        val height: Float,
        /** Whether texture row 0 is the top of the image. */
        val topDown: Boolean,
    )

    /** Draws one effect quad (underline/strikethrough) in logical space. */
    private fun mcEffect(x0: Float, y0: Float, x1: Float, y1: Float, color: Int) {
        val alpha = mulAlpha(color, state.alpha)
        if (invisible(alpha)) {
            return
        }
        beginWhite()
        val s = state
        // All four corners use one coordinate, so the quad samples a single point and draws one
        // flat color.
        val u = EDGE_EPSILON
        quadPx(
            x0 * s.sx + s.tx, y0 * s.sy + s.ty,
            x1 * s.sx + s.tx, y1 * s.sy + s.ty,
            u, u, u, u,
            alpha,
        )
    }

    private fun mcLine(line: String, from: Int, to: Int, x: Float, top: Float, color: Int, scale: Float, shadow: Boolean, literal: Boolean, standIns: IntArray?) {
        val baseline = top + 7f * scale
        val rasterizer = PolyGlyphPage.rasterizer
        var strokeColor = color
        var bold = false
        var italic = false
        var under = false
        var strike = false

        var cursor = x
        var i = from
        val s = state
        // Italic slant of 0.25 logical x per logical y, converted to device units because the
        // shear is applied after scaling.
        val italicShear = 0.25f * s.sx / s.sy
        while (i < to) {
            val runStart = i
            val cp = line.codePointAt(i)
            i += Character.charCount(cp)

            /** § starts a Minecraft formatting code unless "literal" is set. */
            if (!literal && cp == '§'.code && i < to) {
                // Index 0-15 is a color, 16 l, 17 r, 18 m, 19 n, 20 o. Any other character gives
                // -1, which is consumed and ignored. A § in the last position is drawn as a glyph
                // instead.
                val code = "0123456789abcdeflrmno".indexOf(line[i].lowercaseChar())
                i++
                /** Reset formatting flags when a color/reset code (0-15 or 17) is seen. */
                if (code in 0..15 || code == 17) {
                    bold = false
                    italic = false
                    under = false
                    strike = false
                }

                if (code in 0..15) {
                    // Keeps the alpha of the base color and replaces only RGB.
                    strokeColor = (color and 0xFFFFFF.inv()) or MC_COLORS[code]
                    continue
                }

                when (code) {
                    16 -> bold = true
                    17 -> strokeColor = color
                    18 -> strike = true
                    19 -> under = true
                    20 -> italic = true
                }
                continue
            }

            // Shadow keeps alpha and quarters each channel. The 0xFC mask stops shifted bits
            // crossing into the next channel, so 0xFFFFFF becomes 0x3F3F3F.
            val fill = if (shadow) (strokeColor and 0xFFFFFF.inv()) or ((strokeColor and 0xFCFCFC) shr 2) else strokeColor
            val mc = mcGlyphFor(cp)
            val pad = if (shadow && mc != null) (mc.shadow - 1f) * scale else 0f
            /** Italic shear and the device-space row it pivots on. */
            shearX = if (italic) italicShear else 0f
            shearBase = (top + pad + 4f * scale) * s.sy + s.ty
            val penStart = cursor
            if (mc != null) {
                /** Stand-in substitution draws the replacement codepoint's glyph on the cell. */
                val ink = standIns?.takeIf { it[runStart] != 0 }?.let { mcGlyphFor(it[runStart]) } ?: mc
                /** Bold draws the glyph a second time, shifted by its offset. */
                mcGlyph(ink, cursor + pad, top + pad, scale, fill)
                if (bold) {
                    selfOverlapping()
                    mcGlyph(ink, cursor + pad + mc.offset * scale, top + pad, scale, fill)
                }
                cursor += (mc.advance + if (bold) mc.boldAdvance else 0f) * scale
            } else {
                val main = rasterizer?.let { face(it, if (bold) "minecraft-bold" else "minecraft") }
                /** Falls back to unifont when the minecraft face lacks the codepoint. */
                cursor += if (rasterizer != null && main != null && main.glyph(cp) != 0) {
                    val glyphSize = 10f * scale
                    beginDraw()
                    glyphRun(rasterizer, line, runStart, i, cursor, baseline, fill, main, glyphSize, 0f, false, false, 0f)
                    main.advance(main.glyph(cp)) * glyphSize
                } else {
                    val glyphSize = 8f * scale
                    // With no face, the codepoint advances nothing, and the effect quads for it
                    // are skipped.
                    if (rasterizer == null) continue
                    val uni = face(rasterizer, "unifont") ?: continue
                    beginDraw()
                    glyphRun(rasterizer, line, runStart, i, cursor, baseline, fill, uni, glyphSize, 0f, false, false, 0f)
                    uni.advance(uni.glyph(cp)) * glyphSize
                }
            }
            if (under || strike) {
                selfOverlapping()
            }
            if (under) {
                // Effects start one scale unit left of the pen and span rows 8-9 for underline and
                // 3.5-4.5 for strikethrough, below top.
                mcEffect(penStart + pad - scale, top + pad + 8f * scale, cursor + pad, top + pad + 9f * scale, fill)
            }
            if (strike) {
                mcEffect(penStart + pad - scale, top + pad + 3.5f * scale, cursor + pad, top + pad + 4.5f * scale, fill)
            }
        }
        // Later draws must not inherit the italic shear of the last glyph.
        shearX = 0f
    }

    /** The atlas placement of a glyph sheet, cached for the last sheet until its page is retired. */
    private fun mcPlaced(b: PolyBitmap): PolyGlyphPage.Glyph? {
        // Compared by identity; a retired page forces a new atlas lookup.
        mcSheetGlyph?.takeIf { b === mcSheet && !it.page.retired }?.let { return it }
        val g = atlasBitmap(b)
        mcSheet = b
        mcSheetGlyph = g
        return g
    }

    private fun mcGlyph(g: McGlyph, x: Float, top: Float, scale: Float, color: Int) {
        val b = g.bitmap ?: return
        val alpha = mulAlpha(color, state.alpha)
        if (invisible(alpha)) return
        /**
         * Nearest sampling when the glyph has no pixel size or is drawn at least one
         * screen pixel per texel; otherwise the glyph's linear bitmap is used.
         */
        val s = state
        // The 0.001 tolerance keeps draws at exactly one pixel per texel on nearest sampling.
        val nearest = g.pixelWidth <= 0 || g.pixelHeight <= 0 ||
            abs(g.width * scale * s.sx) >= g.texelWidth - MC_TEXEL_EPSILON &&
            abs(g.height * scale * s.sy) >= g.texelHeight - MC_TEXEL_EPSILON
        val bitmap = if (nearest) b else g.linearBitmap ?: return
        /** Prefer the atlas page; fall back to the bitmap's own texture. */
        val placed = mcPlaced(bitmap)
        val page = placed?.page ?: bitmapTexture(bitmap)
        begin(page, premultiplied = !nearest, nearest = nearest)
        /** Linear glyphs are premultiplied, so the tint is scaled by its alpha. */
        val emit = if (nearest) alpha else scaleArgb(alpha or 0xFF000000.toInt(), (alpha ushr 24) / 255f)
        /** Nearest sampling is nudged by 1/256 of a texel. */
        val tu = if (nearest) (placed?.let { it.u1 - it.u0 } ?: 1f) / bitmap.width * NEAREST_TIE_BIAS else 0f
        val tv = if (nearest) (placed?.let { it.v1 - it.v0 } ?: 1f) / bitmap.height * NEAREST_TIE_BIAS else 0f
        val x0 = x * s.sx + s.tx
        val y0 = (top + g.top * scale) * s.sy + s.ty
        glyphQuad(
            x0, y0,
            x0 + g.width * scale * s.sx, y0 + g.height * scale * s.sy,
            (if (nearest) placed?.u(g.u0) ?: g.u0 else placed?.u0 ?: 0f) + tu,
            (if (nearest) placed?.v(g.v0) ?: g.v0 else placed?.v0 ?: 0f) + tv,
            (if (nearest) placed?.u(g.u1) ?: g.u1 else placed?.u1 ?: 1f) + tu,
            (if (nearest) placed?.v(g.v1) ?: g.v1 else placed?.v1 ?: 1f) + tv,
            emit,
        )
    }

    override fun image(bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float, u0: Float, v0: Float, u1: Float, v1: Float, tint: Int, filterQuality: FilterQuality) {
        imageQuad(bitmap, x, y, w, h, u0, v0, u1, v1, tint, filterQuality, strict = true)
    }

    private fun imageQuad(bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float, u0: Float, v0: Float, u1: Float, v1: Float, tint: Int, filterQuality: FilterQuality, strict: Boolean) {
        beginDraw()
        val alpha = mulAlpha(tint, state.alpha)
        // The 2-pixel margin keeps quads at the cull edge from being dropped.
        if (invisible(alpha) || cpuOnly || culled(x, y, x + w, y + h, 2f)) {
            return
        }
        val g = atlasBitmap(bitmap)
        val page = g?.page ?: bitmapTexture(bitmap)
        begin(page, premultiplied = false, nearest = filterQuality == FilterQuality.None)
        val s = state
        val x0 = x * s.sx + s.tx
        val y0 = y * s.sy + s.ty
        val x1 = x0 + w * s.sx
        val y1 = y0 + h * s.sy
        /** Nearest sampling is nudged by 1/256 of a texel, as in mcGlyph. */
        val tu = if (filterQuality == FilterQuality.None) (if (g != null) abs(g.u(1f) - g.u(0f)) else 1f) / bitmap.width * NEAREST_TIE_BIAS else 0f
        val tv = if (filterQuality == FilterQuality.None) (if (g != null) abs(g.v(1f) - g.v(0f)) else 1f) / bitmap.height * NEAREST_TIE_BIAS else 0f
        val ua = (g?.u(u0) ?: u0) + tu
        val va = (g?.v(v0) ?: v0) + tv
        val ub = (g?.u(u1) ?: u1) + tu
        val vb = (g?.v(v1) ?: v1) + tv
        // ua..vb stay unsorted so flipped draws keep their orientation. The Lo/Hi pairs are only
        // sampling bounds.
        var uLo = min(ua, ub); var uHi = max(ua, ub)
        var vLo = min(va, vb); var vHi = max(va, vb)
        /** Strict filtered draws pull inner edges in by half a texel so filtering stays inside the source rect. */
        if (strict && filterQuality != FilterQuality.None) {
            // Half a texel. For a 64-wide bitmap outside the atlas this is 1/128. Edges at 0 or 1
            // are left as they are.
            val exactU = (if (g != null) abs(g.u(1f) - g.u(0f)) else 1f) / bitmap.width * 0.5f
            val exactV = (if (g != null) abs(g.v(1f) - g.v(0f)) else 1f) / bitmap.height * 0.5f
            if (min(u0, u1) > 1e-5f) {
                uLo += exactU
            }
            if (max(u0, u1) < 0.99999f) {
                uHi -= exactU
            }
            if (min(v0, v1) > 1e-5f) {
                vLo += exactV
            }
            if (max(v0, v1) < 0.99999f) {
                vHi -= exactV
            }
            // A source narrower than one texel collapses to its midpoint rather than an inverted
            // range.
            if (uLo > uHi) {
                val m = (uLo + uHi) / 2f
                uLo = m; uHi = m
            }
            if (vLo > vHi) {
                val m = (vLo + vHi) / 2f
                vLo = m; vHi = m
            }
        }
        texturedQuad(x, y, w, h, x0, y0, x1, y1, ua, va, ub, vb, tint, uLo, uHi, vLo, vHi)
    }

    /**
     * Splits the span d0..d1, which maps to texture t0..t1, where t crosses lo or hi, so each
     * piece past a bound samples the clamped edge. Returns 2 to 4 points, so outD and outT need
     * room for 4. Example: d 0..10, t 0..1, lo 0.25, hi 0.75 gives d [0, 2.5, 7.5, 10] with t
     * [0.25, 0.25, 0.75, 0.75].
     */
    private fun slices(d0: Float, d1: Float, t0: Float, t1: Float, lo: Float, hi: Float, outD: FloatArray, outT: FloatArray): Int {
        outD[0] = d0
        outT[0] = t0.coerceIn(lo, hi)
        var n = 1
        var sampledEnd = t1.coerceIn(lo, hi)
        if (t1 != t0) {
            val near = if (t0 < t1) lo else hi
            val far = if (t0 < t1) hi else lo
            // The product is negative only when the bound lies strictly between t0 and t1.
            if ((near - t0) * (near - t1) < 0f) {
                val d = d0 + (near - t0) / (t1 - t0) * (d1 - d0)
                if (sampledPast(d0, d)) {
                    outD[n] = d; outT[n] = near; n++
                } else {
                    /** No pixel center before the cut: keep the start unclamped. */
                    outT[0] = t0
                }
            }
            if ((far - t0) * (far - t1) < 0f) {
                val d = d0 + (far - t0) / (t1 - t0) * (d1 - d0)
                if (sampledPast(d1, d)) {
                    outD[n] = d; outT[n] = far; n++
                } else {
                    /** No pixel center past the cut: keep the end unclamped. */
                    sampledEnd = t1
                }
            }
        }
        outD[n] = d1
        outT[n] = sampledEnd
        return n + 1
    }

    /**
     * Whether a pixel center lies strictly between `end` and `cut`, beyond a small
     * epsilon relative to their distance.
     */
    private fun sampledPast(end: Float, cut: Float): Boolean {
        val eps = abs(cut - end) * STRICT_CENTER_EPSILON
        // Pixel centers sit at k + 0.5. Example: end 0, cut 0.4 gives center 0.5, which is not
        // before 0.4, so false.
        return if (end <= cut) ceil(end - 0.5f) + 0.5f < cut - eps else floor(end - 0.5f) + 0.5f > cut + eps
    }

    /** The texture drawn by [backdrop], or null when none is available. */
    protected open fun backdropSource(): BackdropSource? = null

    override fun backdrop(x: Float, y: Float, w: Float, h: Float, alpha: Float) {
        beginDraw()
        val src = backdropSource() ?: return
        // Example: alpha 0.5 rounds to 128, giving 0x80FFFFFF.
        val tint = ((alpha.coerceIn(0f, 1f) * 255f).roundToInt() shl 24) or 0xFFFFFF
        if (mulAlpha(tint, state.alpha) ushr 24 == 0 || cpuOnly || src.width <= 0f || src.height <= 0f) {
            return
        }
        begin(src.texture, premultiplied = false)
        val s = state
        val x0 = x * s.sx + s.tx
        val y0 = y * s.sy + s.ty
        val x1 = x0 + w * s.sx
        val y1 = y0 + h * s.sy
        /** Flip v unless the texture rows run top-down. */
        val v0 = if (src.topDown) y0 / src.height else 1f - y0 / src.height
        val v1 = if (src.topDown) y1 / src.height else 1f - y1 / src.height
        texturedQuad(
            x, y, w, h,
            x0, y0, x1, y1,
            x0 / src.width, v0, x1 / src.width, v1,
            tint,
        )
    }

    private fun interface UvMap { fun map(x: Float, y: Float, out: FloatArray) }

    /**
     * This is a piecewise-linear lookup of d in ascending ds, clamped to the end values. With ds
     * [0, 10, 20] and ts [0, 0.5, 1], d 15 gives 0.75. A zero-length span returns its upper t.
     */
    private fun pieceAt(d: Float, ds: FloatArray, ts: FloatArray): Float {
        if (d <= ds[0]) return ts[0]
        for (i in 0 until ds.size - 1) {
            if (d > ds[i + 1]) continue
            val span = ds[i + 1] - ds[i]
            return if (span > 0f) ts[i] + (d - ds[i]) / span * (ts[i + 1] - ts[i]) else ts[i + 1]
        }
        return ts[ds.size - 1]
    }

    private fun fillPolygonCut(
        p: FloatArray, n: Int, color: Int, uv: UvMap,
        cutsX: FloatArray, cutsY: FloatArray,
    ) {
        if (n < 3) return
        val c = mulAlpha(color, state.alpha)
        if (c ushr 24 == 0) return
        // The winding sign chooses the offset direction, so the same code serves both windings.
        val clockwise = signedArea(p, n) > 0f
        val inner = floats(0, n * 2)
        val outer = floats(1, n * 2)
        offsetPolygon(p, n, if (clockwise) 1f else -1f, inner, outer)
        // Alpha travels as the third float of each corner. It is solid on inner corners and 0 on
        // outer ones, so the fringe fades out.
        val solid = (c ushr 24).toFloat()
        // These are three corners of x, y and alpha, refilled for every triangle.
        val tri = FloatArray(9)
        // Solid fan from vertex 0 over the inset polygon.
        for (i in 1 until n - 1) {
                fillPolygonCutCorner(inner, 0, solid, tri, 0)
                fillPolygonCutCorner(inner, i, solid, tri, 3)
                fillPolygonCutCorner(inner, i + 1, solid, tri, 6)
                emitCut(tri, c, uv, cutsX, cutsY)
            }
        if (!antiAliased) return
        // Anti-aliased fringe: two triangles per edge, fading from inner to outer.
        for (i in 0 until n) {
            val j = (i + 1) % n
            fillPolygonCutCorner(inner, i, solid, tri, 0)
            fillPolygonCutCorner(outer, i, 0f, tri, 3)
            fillPolygonCutCorner(outer, j, 0f, tri, 6)
            emitCut(tri, c, uv, cutsX, cutsY)
            fillPolygonCutCorner(inner, i, solid, tri, 0)
            fillPolygonCutCorner(outer, j, 0f, tri, 3)
            fillPolygonCutCorner(inner, j, solid, tri, 6)
            emitCut(tri, c, uv, cutsX, cutsY)
        }
    }

    private fun emitCut(
        tri: FloatArray,
        color: Int,
        uv: UvMap,
        cutsX: FloatArray,
        cutsY: FloatArray,
    ) {
        var parts = listOf(tri)
        // x planes, then y planes, on already-cut pieces.
        for (axis in 0 until 2) {
            for (at in if (axis == 0) cutsX else cutsY) {
                // Each cut value splits every part into a low and a high half, so one cut at most
                // doubles the list.
                val next = ArrayList<FloatArray>(parts.size * 2)
                for (part in parts) for (high in booleanArrayOf(false, true)) {
                    val half = halfPlane(part, axis, at, high)
                    if (half.size >= 9) next += half
                }
                parts = next
            }
        }
        val rgb = color and 0xFFFFFF
        val st = FloatArray(6)
        val cs = IntArray(3)
        for (part in parts) {
            // Each piece is fanned from its first corner.
            val m = part.size / 3
            // Halves of a triangle stay convex, so a fan from the first corner covers each one.
            for (i in 1 until m - 1) {
                emitCutLoad(uv, part, this, st, cs, rgb, 0, 0)
                emitCutLoad(uv, part, this, st, cs, rgb, 1, i)
                emitCutLoad(uv, part, this, st, cs, rgb, 2, i + 1)
                // The fourth corner repeats the third, so this quad is drawn as one triangle.
                quadVerts(
                    part[0], part[1], st[0], st[1], cs[0],
                    part[i * 3], part[i * 3 + 1], st[2], st[3], cs[1],
                    part[(i + 1) * 3], part[(i + 1) * 3 + 1], st[4], st[5], cs[2],
                    part[(i + 1) * 3], part[(i + 1) * 3 + 1],
                    st[4], st[5], cs[2],
                )
            }
        }
    }

    /** One half-plane of a convex part, Sutherland-Hodgman against `x[axis] * sign >= at * sign`. */
    private fun halfPlane(poly: FloatArray, axis: Int, at: Float, high: Boolean): FloatArray {
        val n = poly.size / 3
        val sign = if (high) 1f else -1f
        val out = FloatArray((n + 1) * 3) // a convex part gains at most one point per cut
        var k = 0
        for (i in 0 until n) {
            val j = (i + 1) % n
            val ci = (poly[i * 3 + axis] - at) * sign
            val cj = (poly[j * 3 + axis] - at) * sign
            // A corner exactly on the plane is kept but starts no crossing, so it is never emitted
            // twice.
            if (ci >= 0f) {
                out[k++] = poly[i * 3]
                out[k++] = poly[i * 3 + 1]
                out[k++] = poly[i * 3 + 2]
            }
            // t interpolates x, y and alpha alike, so the fade stays linear across a cut.
            if ((ci > 0f && cj < 0f) || (ci < 0f && cj > 0f)) {
                val t = ci / (ci - cj)
                for (f in 0 until 3) out[k++] = poly[i * 3 + f] + (poly[j * 3 + f] - poly[i * 3 + f]) * t
            }
        }
        // Fewer than three kept corners leaves a size under 9, and emitCut drops it.
        return out.copyOf(k)
    }

    private fun texturedPieces(
        x0: Float, y0: Float, x1: Float, y1: Float,
        ua: Float, va: Float, ub: Float, vb: Float, c: Int,
        uLo: Float, uHi: Float, vLo: Float, vHi: Float,
    ) {
        // The allowed uv range covers the whole quad: no slicing needed.
        if (uLo <= min(ua, ub) && uHi >= max(ua, ub) && vLo <= min(va, vb) && vHi >= max(va, vb)) {
            quadPx(x0, y0, x1, y1, ua, va, ub, vb, c)
            return
        }
        val xd = sliceXd
        val xt = sliceXt
        val yd = sliceYd
        val yt = sliceYt
        // nx and ny count slice boundaries, and cells run between neighbouring boundaries.
        val nx = slices(x0, x1, ua, ub, uLo, uHi, xd, xt)
        val ny = slices(y0, y1, va, vb, vLo, vHi, yd, yt)
        // First pass: pieces with a uv span on both axes; second pass: pieces whose uv collapses on an axis.
        for (clipped in booleanArrayOf(false, true)) for (j in 0 until ny - 1) for (i in 0 until nx - 1) {
            val xSl = xd[i] == xd[i + 1]
            val ySl = yd[j] == yd[j + 1]
            val uSl = xt[i] == xt[i + 1]
            val vSl = yt[j] == yt[j + 1]
            // `==` binds tighter than `&&`. Cells with zero width or height are never drawn, and
            // uv collapse only decides which pass draws a cell.
            if ((!xSl && !ySl) && (!uSl && !vSl) == !clipped) {
                quadPx(xd[i], yd[j], xd[i + 1], yd[j + 1], xt[i], yt[j], xt[i + 1], yt[j + 1], c)
            }
        }
    }

    override fun shadow(x: Float, y: Float, w: Float, h: Float, radius: Float, shadow: PolyShadow) {
        // A zero hole size makes holes null, so the plain 9-slice is drawn.
        shadowWithHole(x, y, w, h, radius, shadow, 0f, 0f, 0f, 0f, 0f)
    }

    override fun shadowWithHole(
        x: Float, y: Float, w: Float, h: Float, radius: Float, shadow: PolyShadow,
        holeX: Float, holeY: Float, holeW: Float, holeH: Float, holeRadius: Float,
    ) {
        beginDraw()
        val s = scaleAvg()
        val color = shadow.color.argb
        val spread = shadow.spread
        val blur = shadow.blur
        if (color ushr 24 == 0 || s <= 0f) return
        val bx = x - spread + shadow.offsetX
        val by = y - spread + shadow.offsetY
        val bw = w + spread * 2f
        val bh = h + spread * 2f
        // Spread only grows corners that were already round. A negative spread cannot push the
        // radius below 0.
        val rad = if (radius > 0f) max(0f, radius + spread) else 0f
        // Quantized blur sigma, used as the mask cache key.
        val sigmaQ = if (blur > 0f) ((blur * s * 0.57735f + 0.5f) * 2f).roundToInt() else 0
        // Any blur above 0 gives sigmaQ of at least 1. For example, blur 6 at scale 1 gives (3.46
        // + 0.5) * 2, which rounds to 8. So this path only runs for no blur or an empty box.
        if (sigmaQ == 0 || bw <= 0f || bh <= 0f) {
            rect(bx, by, bw, bh, color, rad)
            return
        }
        // This is the radius in pixels, capped at half the shorter side. For example, rad 20 on a
        // 30 x 60 box at scale 2 gives min(40, 30) = 30.
        val rPx = min(rad * s, min(bw, bh) * s / 2f).roundToInt()
        // This is a single-entry cache. The mask is reused only while rPx and sigmaQ both match
        // the previous call; otherwise it is rebuilt and replaces the old one.
        val mask =
            lastMask.takeIf { rPx == lastMaskR && sigmaQ == lastMaskQ } ?: shadowMask(rPx, sigmaQ).also {
                lastMask = it
                lastMaskR = rPx
                lastMaskQ = sigmaQ
            }
        // Mask sizes are in pixels, and dividing by s turns them into local units.
        val extent = mask.extent / s
        val x0 = bx - extent
        val y0 = by - extent
        val x3 = bx + bw + extent
        val y3 = by + bh + extent
        // The blur reaches mask.extent past every edge.
        if (culled(x0, y0, x3, y3, 2f)) return
        // 9-slice grid over the blurred mask.
        val kx = min(mask.slice, (x3 - x0) * s / 2f)
        val ky = min(mask.slice, (y3 - y0) * s / 2f)
        val mw = mask.width
        val xs = shadowXs
        val ys = shadowYs
        val us = shadowUs
        val vs = shadowVs
        // kx is capped at half the padded size in pixels, so xs[1] never passes xs[2]. When
        // capped, the middle column is empty and is skipped below.
        xs[0] = x0; xs[1] = x0 + kx / s; xs[2] = x3 - kx / s; xs[3] = x3
        ys[0] = y0; ys[1] = y0 + ky / s; ys[2] = y3 - ky / s; ys[3] = y3
        us[0] = 0f; us[1] = kx / mw; us[2] = 1f - kx / mw; us[3] = 1f
        vs[0] = 0f; vs[1] = ky / mw; vs[2] = 1f - ky / mw; vs[3] = 1f
        val holes = if (holeW > 0f && holeH > 0f) {
            // Five inset rectangles (left, top, right, bottom) stepping around the hole's rounded corners.
            val p = 0.45f / s
            // hr is capped at half the shorter hole side. p is 0.45 pixel in local units.
            val hr = min(holeRadius, min(holeW, holeH) / 2f)
            // Entry i uses angle (i / 4) * 22.5 degrees. Rectangle 0 is inset by hr only
            // vertically and rectangle 4 only horizontally, while the middle three follow the
            // corner arc.
            FloatArray(20) { i ->
                val a = (i / 4) * (Math.PI.toFloat() / 2f) / 4f
                val ix = hr * (1f - cos(a)) + p
                val iy = hr * (1f - sin(a)) + p
                when (i % 4) {
                    0 -> holeX + ix
                    1 -> holeY + iy
                    2 -> holeX + holeW - ix
                    else -> holeY + holeH - iy
                }
            }
        } else null
        // Cells left empty by capped slices are skipped.
        for (j in 0 until 3) for (i in 0 until 3) {
            if (xs[i + 1] <= xs[i] || ys[j + 1] <= ys[j]) continue
            if (holes == null) {
                imageQuad(
                    mask.bitmap, xs[i], ys[j], xs[i + 1] - xs[i], ys[j + 1] - ys[j],
                    us[i], vs[j], us[i + 1], vs[j + 1], color, FilterQuality.Low, false,
                )
            } else {
                shadowPiece(
                    mask.bitmap,
                    xs[i],
                    ys[j],
                    xs[i + 1],
                    ys[j + 1],
                    xs[i],
                    ys[j],
                    xs[i + 1],
                    ys[j + 1],
                    us[i],
                    vs[j],
                    us[i + 1],
                    vs[j + 1],
                    color,
                    holes,
                    0,
                )
            }
        }
    }

    /**
     * Emits one shadow 9-slice piece, splitting it around each hole rectangle from index k on.
     * k == holes.size: every rectangle already subtracted; emit the piece whole.
     */
    private fun shadowPiece(
        bmp: PolyBitmap,
        l: Float,
        t: Float,
        r: Float,
        b: Float,
        cx0: Float,
        cy0: Float,
        cx1: Float,
        cy1: Float,
        u0: Float,
        v0: Float,
        u1: Float,
        v1: Float,
        color: Int,
        holes: FloatArray,
        k: Int,
    ) {
        if (r <= l || b <= t) return
        if (k == holes.size) {
            // Uv comes from the whole cell cx0..cx1 and cy0..cy1, so split pieces sample where the
            // unsplit cell would.
            imageQuad(
                bmp, l, t, r - l, b - t,
                shadowPieceU(u0, cx0, cx1, u1, l), shadowPieceV(v0, cy0, cy1, v1, t),
                shadowPieceU(u0, cx0, cx1, u1, r), shadowPieceV(v0, cy0, cy1, v1, b),
                color, FilterQuality.Low, false,
            )
            return
        }
        // Each rectangle is four floats l, t, r, b, and n points to the next one.
        val hl = holes[k]
        val ht = holes[k + 1]
        val hr = holes[k + 2]
        val hb = holes[k + 3]
        val n = k + 4
        // With no overlap, the piece passes on unchanged to the next rectangle.
        if (hr <= l || hl >= r || hb <= t || ht >= b) {
            shadowPiece(bmp, l, t, r, b, cx0, cy0, cx1, cy1, u0, v0, u1, v1, color, holes, n)
            return
        }
        // On overlap the piece splits into the band above the rectangle, the band below it, and
        // the parts to its left and right. The overlap is dropped. Bounds stay clamped to the
        // piece, and empty parts return at the first check. Five rectangles can split one cell
        // into up to 4^5 leaves.
        val mt = max(t, ht)
        val mb = min(b, hb)
        shadowPiece(bmp, l, t, r, mt, cx0, cy0, cx1, cy1, u0, v0, u1, v1, color, holes, n)
        shadowPiece(bmp, l, mb, r, b, cx0, cy0, cx1, cy1, u0, v0, u1, v1, color, holes, n)
        shadowPiece(bmp, l, mt, max(l, hl), mb, cx0, cy0, cx1, cy1, u0, v0, u1, v1, color, holes, n)
        shadowPiece(bmp, min(r, hr), mt, r, mb, cx0, cy0, cx1, cy1, u0, v0, u1, v1, color, holes, n)
    }

    protected fun keyAdd(v: Float) {
        keyTagged(v, 0)
    }

    private fun keyTagged(v: Float, tag: Byte) {
        // Both arrays double together, so each tag stays aligned with its value.
        if (keySize == keyScratch.size) {
            keyScratch = keyScratch.copyOf(keySize * 2)
            keyTags = keyTags.copyOf(keySize * 2)
        }
        keyTags[keySize] = tag
        keyScratch[keySize++] = v
    }

    private fun keyPairs(values: FloatArray, count: Int = values.size) {
        // Even indices are tagged as x (1) and odd ones as y (2).
        for (i in 0 until count) keyTagged(values[i], if ((i and 1) == 0) 1 else 2)
    }

    /**
     * Tags mark x values as 1 or 3 and y values as 2 or 4, with all others 0. Negative markers
     * head the optional sections so their presence is recorded.
     */
    protected open fun writeStateKey() {
        val s = state
        keyAdd(s.sx)
        keyAdd(s.sy)
        keyTagged(s.tx, 1)
        keyTagged(s.ty, 2)
        keyAdd(s.alpha)
        keyAdd(s.glyphScale)
        s.rot?.let {
            keyAdd(-2f)
            for (v in it) keyAdd(v)
        }
        s.proj?.let {
            keyAdd(-4f)
            for (v in it) keyAdd(v)
        }
        // A missing clip writes -1.
        s.clip?.let { for (i in it.indices) keyTagged(it[i], if ((i and 1) == 0) 3 else 4) }
            ?: keyAdd(-1f)
        var c = s.rclip
        while (c != null) {
            keyPairs(c.box, 4)
            for (i in 4 until c.box.size) keyAdd(c.box[i])
            if (!c.rrect) keyPairs(c.edge)
            c = c.parent
        }
        var h = s.hole
        while (h != null) {
            keyAdd(-3f)
            keyPairs(h.edge)
            h = h.parent
        }
        // Region kind first, then its fill rule, contour sizes and points.
        var g = s.region
        while (g != null) {
            keyAdd(if (g.box != null) -6f else -5f)
            keyAdd(if (g.evenOdd) 1f else 0f)
            for (n in g.sizes) keyAdd(n.toFloat())
            keyPairs(g.src)
            g = g.parent
        }
        var m = s.mask
        while (m != null) {
            keyAdd(if (m.fade.vertical) 1f else 0f)
            val axis = if (m.fade.vertical) 2.toByte() else 1.toByte()
            for (v in m.fade.stops) keyTagged(v, axis)
            for (v in m.fade.alphas) keyAdd(v)
            m.fade.colors?.let { for (v in it) keyAdd(v.toFloat()) }
            m = m.parent
        }
    }

    fun movableKey(): Any? {
        val s = state
        // Rotated states get no key.
        if (s.rot != null) return null
        // Resetting keySize reuses the scratch from the start.
        keySize = 0
        writeStateKey()
        // The copies are trimmed to keySize, so the scratch can be refilled by the next call.
        return MovableKey(keyScratch.copyOf(keySize), keyTags.copyOf(keySize), s.tx, s.ty)
    }

    fun offsetFrom(key: Any, lx: Float, ly: Float, out: FloatArray) = offsetFrom(key, lx, ly, out, false)

    private class MovableKey(val values: FloatArray, val tags: ByteArray, val tx: Float, val ty: Float)

    fun shiftedState(saved: Any, dx: Float, dy: Float): Any? {
        // A rotated state cannot be moved by a plain translation, so the caller gets null and must
        // not reuse it.
        val s = saved as State
        if (s.rot != null) {
            return null
        }
        val sy = s.sy
        val sx = s.sx
        val ctx = s.tx + dx
        val cty = s.ty + dy
        val clip = s.clip
        var shifted = s.clip
        if (clip != null) {
            shifted = shiftPairs(clip, dx, dy, clip.size)
        }
        val rclip = s.rclip
        var shifted1 = s.rclip
        if (rclip != null) {
            shifted1 = shiftClip(rclip, dx, dy)
        }
        val mask = s.mask
        var shifted2 = s.mask
        if (mask != null) {
            shifted2 = shiftMask(mask, dx, dy)
        }
        val glyphScale = s.glyphScale
        val hole = s.hole
        var shifted3 = s.hole
        if (hole != null) {
            shifted3 = shiftClip(hole, dx, dy)
        }
        // The copy always has no rotation, and its translation is the old one plus (dx, dy);
        // scale, alpha and glyphScale carry over.
        val state = State(sx, sy, ctx, cty, s.alpha, shifted, shifted1, shifted2, glyphScale, null, shifted3)
        val region = s.region
        var shifted4 = s.region
        if (region != null) {
            shifted4 = shiftRegion(region, dx, dy)
        }
        state.region = shifted4
        return state
    }

    internal fun offsetFrom(key: Any, lx: Float, ly: Float, out: FloatArray, freeClip: Boolean): Boolean {
        if (key !is MovableKey) {
            return false
        }
        val s = state
        if (s.rot != null) {
            return false
        }
        val ctx = s.tx + lx * s.sx
        val cty = s.ty + ly * s.sy
        // The offset is rounded to whole pixels, and the check below rejects the key unless that
        // rounded offset lands within near() of the current origin.
        val dx = round(ctx - key.tx)
        val dy = round(cty - key.ty)
        // Refuse a sub-pixel offset.
        if (!near(key.tx + dx, ctx) || !near(key.ty + dy, cty)) {
            return false
        }
        keySize = 0
        writeStateKey()
        val saved = key.values
        val tags = key.tags
        if (keySize != saved.size) {
            return false
        }
        val cur = keyScratch
        val type = keyTags
        var dynRefX = false
        var dynRefY = false
        for (i in 0 until keySize) {
            if (tags[i] != type[i]) {
                return false
            }
            // Tags 1 and 3 hold x positions, 2 and 4 y positions; 3 and 4 are skipped when the clip is free.
            when (tags[i].toInt()) {
                // Within each axis the first tagged value sets the reference and is not compared;
                // every later value on that axis must equal its saved value moved by the same
                // rounded dx or dy.
                1 -> {
                    if (dynRefX) {
                        if (!near(saved[i] + dx, cur[i])) {
                            return false
                        }
                    } else {
                        dynRefX = true
                    }
                }

                4 -> {
                    if (freeClip) {
                        continue
                    }
                    if (dynRefY) {
                        if (!near(saved[i] + dy, cur[i])) {
                            return false
                        }
                    } else {
                        dynRefY = true
                    }
                }

                3 -> {
                    if (freeClip) {
                        continue
                    }
                    if (dynRefX) {
                        if (!near(saved[i] + dx, cur[i])) {
                            return false
                        }
                    } else {
                        dynRefX = true
                    }
                }

                2 -> {
                    if (dynRefY) {
                        if (!near(saved[i] + dy, cur[i])) {
                            return false
                        }
                    } else {
                        dynRefY = true
                    }
                }

                else -> {
                    if (saved[i].toRawBits() != cur[i].toRawBits()) {
                        return false
                    }
                }
            }
        }
        out[0] = dx
        out[1] = dy
        return true
    }

    /**
     * Absolute tolerance of 0.001 plus one millionth of b; for b = 1000 that allows a difference
     * of up to 0.002.
     */
    private fun near(a: Float, b: Float) = abs(a - b) <= 0.001f + abs(b) * 1e-6f

    // A copy of region [g], its pieces and its parent chain moved by (dx, dy).
    private fun shiftRegion(g: Region, dx: Float, dy: Float): Region {
        val pieces = Array(g.pieces.size) { i ->
            val p = g.pieces[i]
            val cover = Array(p.cover.size) { j -> shiftPairs(p.cover[j], dx, dy, 4) }
            val invLen = p.invLen
            val inner = Array(p.inner.size) { j -> shiftPairs(p.inner[j], dx, dy, 4) }
            val outer = Array(p.outer.size) { j -> shiftPairs(p.outer[j], dx, dy, 4) }
            RegionPiece(cover, invLen, inner, outer, p.l + dx, p.t + dy, p.r + dx, p.b + dy)
        }
        val box = g.box
        var shiftedBox = g.box
        if (box != null) {
            shiftedBox = shiftPairs(box, dx, dy, 4)
        }
        val bounds = shiftPairs(g.bounds, dx, dy, 4)
        // Bottoms are y values only, so they move by dy alone.
        val bottoms = FloatArray(g.bottoms.size) { i -> g.bottoms[i] + dy }
        val src = shiftPairs(g.src, dx, dy, g.src.size)
        val sizes = g.sizes
        val evenOdd = g.evenOdd
        val parent = g.parent
        var shifted: Region? = null
        if (parent != null) {
            shifted = shiftRegion(parent, dx, dy)
        }
        return Region(pieces, shiftedBox, bounds, bottoms, src, sizes, evenOdd, shifted)
    }

    // Copies [a] with its first [countRow] values offset, x lanes by dx and y lanes by dy; the shared sentinels are
    // returned as they are.
    private fun shiftPairs(a: FloatArray, dx: Float, dy: Float, countRow: Int): FloatArray {
        // The shared empty sentinels keep their identity, so the === checks here still recognise
        // them after any number of shifts.
        if (a === NONE || a === NO_SAFE) {
            return a
        }
        val arr = a.copyOf()
        for (i in 0 until countRow) {
            arr[i] += if (i and 1 == 0) dx else dy
        }
        return arr
    }

    // A copy of [c] and its parent chain moved by (dx, dy).
    private fun shiftClip(c: RClip, dx: Float, dy: Float): RClip {
        val edge = shiftPairs(c.edge, dx, dy, c.edge.size)
        val inner = shiftPairs(c.inner, dx, dy, c.inner.size)
        val outer = shiftPairs(c.outer, dx, dy, c.outer.size)
        val parent = c.parent
        var shifted: RClip? = null
        if (parent != null) {
            shifted = shiftClip(parent, dx, dy)
        }
        val safe = shiftPairs(c.safe, dx, dy, c.safe.size)
        // Only the first four lanes of box are offset; any further lanes are copied unchanged.
        val box = shiftPairs(c.box, dx, dy, minOf(4, c.box.size))
        return RClip(edge, inner, outer, shifted, safe, box, c.rrect)
    }

    // A copy of [m] with its fade stops moved along the fade's axis by dx or dy; alphas and colors are shared, and
    // the parent chain is shifted too.
    private fun shiftMask(m: Mask, dx: Float, dy: Float): Mask {
        val f = m.fade
        val off = if (f.vertical) dy else dx
        val stops = FloatArray(f.stops.size) { i -> f.stops[i] + off }
        val fade = PolyFade(f.vertical, stops, f.alphas, f.colors)
        val parent = m.parent
        var shifted: Mask? = null
        if (parent != null) {
            shifted = shiftMask(parent, dx, dy)
        }
        return Mask(fade, shifted)
    }

    // Captures are not shifted here; null tells the caller not to reuse them.
    open fun shiftedCapture(captured: Any, dx: Float, dy: Float): Any? = null

    // A copy of the stride-6 boxes in [b] with the first four lanes of each moved by (dx, dy), x and y alternating;
    // the other two lanes are left as they are.
    protected fun shiftedBoxes(b: FloatArray, dx: Float, dy: Float): FloatArray {
        // Worked example with dx = 2, dy = 3: [0, 0, 10, 10, p, q] becomes [2, 3, 12, 13, p, q].
        if (b.size == 0) {
            return b
        }
        val arr = b.copyOf()
        for (i in arr.indices) {
            val lane = i % 6
            if (lane < 4) {
                arr[i] += if (lane and 1 == 0) dx else dy
            }
        }
        return arr
    }

    fun swapState(saved: Any): Any {
        val prev = state
        // The caller keeps prev, so it is unmarked as pooled and restore will never recycle it.
        prev.pooled = false
        val other = saved as State
        state = other.copy()
        return prev
    }

    fun putState(saved: Any) {
        state = saved as State
    }

    fun stateKey(): Any {
        keySize = 0
        writeStateKey()
        // keyScratch is reused by every key write, so the key gets its own trimmed copy.
        val arr = keyScratch.copyOf(keySize)
        return StateKey(arr)
    }

    fun sameState(key: Any): Boolean {
        if (key !is StateKey) {
            return false
        }
        keySize = 0
        writeStateKey()
        return key.values.copyOfRange(0, key.values.size).contentEquals(keyScratch.copyOfRange(0, keySize))
    }

    fun saveState(): Any {
        return state.copy()
    }

    fun restoreState(saved: Any) {
        state = (saved as State).copy()
    }

    override fun save() {
        val s = state
        // The stack keeps the caller's instance and the new current state is a copy, so edits
        // after save never reach the saved state.
        stack.addLast(s)
        if (statePoolSize == 0) {
            state = s.copy().also { it.pooled = true }
            return
        }
        val n = statePoolSize - 1
        statePoolSize = n
        val reused = statePool[n]!!
        statePool[n] = null
        state = reused.setFrom(s)
    }

    override fun restore() {
        val l = layers.lastOrNull()
        // A layer opened at this depth is closed before the pop, while its state is still current.
        if (l != null && l.depth == stack.size) {
            endLayer(l)
            if (l.resume >= 0) {
                // Hand the deferred blend back to the enclosing scope.
                wantBlend = l.resume
            }
        }
        val done = state
        state = stack.removeLast()
        // Once the stack drops below the depth that started discarding, drawing is kept again.
        if (stack.size < discardFrom) {
            discardFrom = Int.MAX_VALUE
        }
        // Only pool-owned copies return to the pool, never the instance being restored, and at
        // most 32 are held.
        if (done.pooled && done !== state && statePoolSize < statePool.size) {
            done.release()
            statePool[statePoolSize++] = done
        }
    }

    override fun saveLayerAlpha(alpha: Float) {
        save()
        // Full alpha, or a scope already being discarded, needs no layer: a plain save is enough.
        if (alpha >= 1f || discarding) {
            return
        }
        val a = max(alpha, 0f)
        val blend = wantBlend
        // A fully transparent layer whose blend leaves the destination unchanged draws nothing, so
        // everything until its restore is discarded.
        if (alpha <= 0f && zeroSourceKeepsDst(blend)) {
            state.alpha = 0f
            discardFrom = stack.size
            return
        }
        // Without layer support, or with an unsupported blend, the alpha is folded into the state
        // rather than composited.
        if (!layered || blend != 0 && !layerBlendSupported(blend)) {
            state.alpha *= a
            return
        }
        clipImpure()
        // The layer records the draw count and box count at its start, and its alpha replaces the
        // state's, which resets to 1.
        layers.add(
            Layer(
                stack.size,
                state.alpha * a,
                count,
                boxCount,
                mode = blend,
                resume = blend.takeIf { it != 0 } ?: -1,
            ),
        )
        wantBlend = 0
        state.alpha = 1f
    }

    override fun saveLayerBlend(alpha: Float, mode: Int) {
        if (discarding) {
            save()
            return
        }
        // An unsupported mode is composited as a plain group.
        val composite = if (layerBlendSupported(mode)) mode else 0
        if (!layered || alpha <= 0f && zeroSourceKeepsDst(composite)) {
            saveLayerAlpha(alpha)
            return
        }
        save()
        layers.add(Layer(stack.size, state.alpha * max(alpha, 0f), count, boxCount, overwrite = true, mode = composite))
        state.alpha = 1f
    }

    override fun saveAlpha(alpha: Float) {
        save()
        // Alpha outside 0..1 is clamped, so a save can only keep or reduce opacity.
        state.alpha *= alpha.coerceIn(0f, 1f)
    }

    override fun saveLayerEffect(x: Float, y: Float, w: Float, h: Float, radius: Float, chain: PolyEffectChain, alpha: Float) {
        saveLayerEffect(x, y, w, h, radius, chain, alpha, 0)
    }

    private class StateKey(val values: FloatArray) {

        override fun equals(other: Any?) = other is StateKey && values.contentEquals(other.values)

        override fun hashCode() = values.contentHashCode()

    }

    /** Cached result of a path clip: its region, or its outline when it is convex, and its local bounds. */
    internal class RegionEntry(
        val region: Region?,
        val outline: FloatArray?,
        val bounds: FloatArray,
    )

    override fun clipRect(x: Float, y: Float, w: Float, h: Float) {
        val x0 = x * state.sx + state.tx
        val y0 = y * state.sy + state.ty
        var dx0 = x0; var dy0 = y0; var dx1 = x0 + w * state.sx; var dy1 = y0 + h * state.sy
        // Under a rotation the device clip is not a rectangle: keep its exact outline for a polygon
        // clip, and use its bounding rect below for the scissor.
        var diamond: FloatArray? = null
        if (state.rot != null) {
            val corner = floatArrayOf(dx0, dy0, dx1, dy0, dx1, dy1, dx0, dy1)
            toDevice(corner)
            dx0 = Float.MAX_VALUE; dy0 = Float.MAX_VALUE
            dx1 = -Float.MAX_VALUE; dy1 = -Float.MAX_VALUE
            for (i in 0 until 4) {
                dx0 = min(dx0, corner[i * 2])
                dy0 = min(dy0, corner[i * 2 + 1])
                dx1 = max(dx1, corner[i * 2])
                dy1 = max(dy1, corner[i * 2 + 1])
            }
            // A rect turned by a multiple of 90° is still exactly its bounding rect, so it needs
            // no polygon clip.
            if (!axisAligned(corner)) diamond = corner
        }
        // A negative scale or size gives reversed edges, so they are swapped to keep x0 <= x1 and
        // y0 <= y1.
        if (dx0 > dx1) { val t = dx0; dx0 = dx1; dx1 = t }
        if (dy0 > dy1) { val t = dy0; dy0 = dy1; dy1 = t }
        val prev = state.clip
        val next = if (prev == null) {
            // Rounds outward to whole device pixels. For example, 10.3..20.6 becomes 10..21.
            floatArrayOf(floor(dx0), floor(dy0), ceil(dx1), ceil(dy1))
        } else {
            floatArrayOf(max(floor(dx0), prev[0]), max(floor(dy0), prev[1]), min(ceil(dx1), prev[2]), min(ceil(dy1), prev[3]))
        }
        state.clip = next
        // Clip to the rotated outline itself.
        if (diamond != null) polygonClip(diamond)
        // Record the new clip in the innermost log, combined relative to the clip the log started from.
        val log = clipLogs.lastOrNull() ?: return
        if (prev == null) return
        // If prev is the clip this log began with, the new rect stands alone. Otherwise it is
        // intersected with what the log recorded for prev. If nothing was recorded for prev,
        // nothing is recorded now.
        val combined = if (prev === log.entry) null else log.inner[prev] ?: return
        log.inner[next] = if (combined == null) {
            floatArrayOf(floor(dx0), floor(dy0), ceil(dx1), ceil(dy1))
        } else {
            floatArrayOf(
                max(floor(dx0), combined[0]), max(floor(dy0), combined[1]),
                min(ceil(dx1), combined[2]), min(ceil(dy1), combined[3]),
            )
        }
    }

    override fun clipRRect(x: Float, y: Float, w: Float, h: Float, radius: Float) {
        clipRect(x, y, w, h)
        if (radius <= 0f) return
        if (state.rot != null) {
            // Under rotation, clip to the rounded outline in device space.
            val r = rrectPoints(x, y, w, h, radius)
            toDevice(r); polygonClip(r)
        } else {
            // Reuse the contours built for the same scale, size, radius and anti-aliasing, shifted to
            // the new origin.
            val s = state
            val anchorX = x * s.sx + s.tx
            val anchorY = y * s.sy + s.ty
            val parent = s.rclip
            val shapes = rrectShapes
            val key = rrectProbe
            key.set(s.sx, s.sy, w, h, radius, antiAliased)
            val shape = shapes[key]
            if (shape == null) {
                val made = rrectClip(x, y, w, h, radius, parent)
                // A fresh key is stored because rrectProbe is reset by every lookup and would
                // change a key already in the map.
                shapes[RRectKey().also { it.set(s.sx, s.sy, w, h, radius, antiAliased) }] =
                    RRectShape(made, anchorX, anchorY)
                s.rclip = made
            } else {
                val last = shape.last
                // Raw-bit equality demands an exact match, so 0f and -0f differ. The last shift is
                // reused only under the same parent clip.
                if (shape.lastX.toRawBits() == anchorX.toRawBits() &&
                    shape.lastY.toRawBits() == anchorY.toRawBits() && last.parent === parent) {
                    s.rclip = last
                } else {
                    val base = shape.base
                    // The base contours move by the change of anchor. For example, base at x=10
                    // and anchor at x=25 gives dx=15.
                    val dx = anchorX - shape.baseX; val dy = anchorY - shape.baseY
                    val moved = RClip(
                        shiftPairs(base.edge, dx, dy, base.edge.size),
                        shiftPairs(base.inner, dx, dy, base.inner.size),
                        shiftPairs(base.outer, dx, dy, base.outer.size),
                        parent, shiftPairs(base.safe, dx, dy, base.safe.size),
                        shiftPairs(base.box, dx, dy, 4),
                    )
                    shape.last = moved; shape.lastX = anchorX; shape.lastY = anchorY
                    s.rclip = moved
                }
            }
        }
    }

    private fun rrectClip(
        x: Float, y: Float, w: Float, h: Float, radius: Float,
        parent: RClip?,
    ): RClip {
        val p = rrectPoints(x, y, w, h, radius)
        orient(p)
        val n = p.size / 2
        val inner = FloatArray(p.size); val outer = FloatArray(p.size)
        offsetPolygon(p, n, 1f, inner, outer)
        val box = boxPx(x, y, w, h, radius)
        // Two rectangles that stay a pixel clear of the edges and the rounded corners.
        val lo = box[0]; val lt = box[1]; val ro = box[2]; val bt = box[3]
        // Worked example: lo=0, ro=100, box[4]=8 gives the first rect x from 9 to 91.
        val sr = box[4] + 1f; val sb = box[5] + 1f
        val safe = floatArrayOf(
            lo + sr, lt + 1f, ro - sr, bt - 1f, lo + 1f, lt + sb, ro - 1f, bt - sb,
        )
        return RClip(p, inner, outer, parent, safe, box)
    }

    override fun clipPolygon(points: FloatArray) {
        super.clipPolygon(points)
        // Transform to device space and drop adjacent near-duplicate vertices.
        val cleaned = FloatArray(points.size)
        var n = 0
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        val pt = FloatArray(2); var i = 0
        while (i < points.size) {
            pt[0] = points[i] * state.sx + state.tx; pt[1] = points[i + 1] * state.sy + state.ty
            toDevice(pt)
            val x = pt[0]; val y = pt[1]
            // The first point is always kept, and each later point is dropped only when within
            // 0.01 of the last kept point on both axes. A NaN coordinate fails both tests and is
            // kept.
            if (n <= 0 || !(abs(x - cleaned[n - 2]) < 0.01f) || !(abs(y - cleaned[n - 1]) < 0.01f)) {
                cleaned[n++] = x; cleaned[n++] = y
                minX = min(minX, x); minY = min(minY, y); maxX = max(maxX, x); maxY = max(maxY, y)
            }
            i += 2
        }
        // A closing point that repeats the first is dropped, but only when more than two points
        // remain.
        if (n > 4 && abs(cleaned[0] - cleaned[n - 2]) < 0.01f && abs(cleaned[1] - cleaned[n - 1]) < 0.01f) n -= 2
        // Fewer than three distinct vertices add no polygon clip, though super.clipPolygon has
        // already run.
        if (n / 2 < 3) return
        val p = cleaned.copyOf(n)
        orient(p)
        // Only a convex outline becomes a polygon clip.
        var pn = n / 2
        for (k in 0 until pn) {
            val ax = p[k * 2]; val ay = p[k * 2 + 1]
            val bx = p[((k + 1) % pn) * 2]; val by = p[((k + 1) % pn) * 2 + 1]
            val cx = p[((k + 2) % pn) * 2]; val cy = p[((k + 2) % pn) * 2 + 1]
            // Any turn against the winding that orient leaves, beyond the 0.01 tolerance, marks
            // the outline concave, and no polygon clip is added.
            if ((bx - ax) * (cy - by) - (by - ay) * (cx - bx) < -0.01f) return
        }
        val inner = FloatArray(n); val outer = FloatArray(n)
        offsetPolygon(p, pn, 1f, inner, outer)
        state.rclip = RClip(p, inner, outer, state.rclip, NO_SAFE, floatArrayOf(minX, minY, maxX, maxY, 0f, 0f), false)
    }

    /**
     * Excludes the rectangle from drawing; skipped when it is less than a device pixel wide or tall.
     */
    override fun clipOutRect(x: Float, y: Float, w: Float, h: Float) {
        // A negative width or height also fails this test, so nothing is excluded.
        if (w * abs(state.sx) < 1f || h * abs(state.sy) < 1f) return
        val p = floatArrayOf(x, y, x + w, y, x + w, y + h, x, y + h)
        transformInPlace(p)
        toDevice(p)
        orient(p)
        val n = 4
        val inner = FloatArray(8); val outer = FloatArray(8)
        offsetPolygon(p, n, 1f, inner, outer)
        state.hole = RClip(p, inner, outer, state.hole, NONE, NONE)
    }

    /**
     * Clips to an arbitrary path. Results are cached per path and transform while the transform has
     * no rotation or projection; a single convex outline becomes a polygon clip, anything else a
     * [Region] bounded by a scissor on the path's bounds.
     */
    override fun clipPath(path: PolyPath, difference: Boolean) {
        val s = state
        val key = if (s.rot == null && s.proj == null)
            RegionKey(path, floatArrayOf(s.sx, s.sy, s.tx, s.ty), difference) else null
        val cached = key?.let { regions[it] }
        if (cached != null) {
            // A cached outline is still in local coordinates, and clipPolygon transforms it again
            // under the current state.
            cached.outline?.let { clipPolygon(it); return }
            val b = cached.bounds
            // A difference clip gets no scissor, because the area outside the path stays drawable.
            if (!difference) clipRect(b[0], b[1], b[2] - b[0], b[3] - b[1])
            cached.region?.let {
                // Each new region chains the current one as its parent, so the clips accumulate.
                state.region = Region(it.pieces, it.box, it.bounds, it.bottoms, it.src, it.sizes, it.evenOdd, state.region)
            }
            return
        }
        val loops = flatten(path)
        if (loops.isEmpty()) {
            // A zero-size rect leaves no drawable area.
            if (!difference) clipRect(0f, 0f, 0f, 0f)  // empty clip: nothing draws
            return
        }
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        val device = ArrayList<FloatArray>(loops.size)
        for (loop in loops) {
            var i = 0
            while (i < loop.size) {
                // Bounds are gathered in local space because clipRect applies the transform
                // itself.
                minX = min(minX, loop[i]); maxX = max(maxX, loop[i])
                minY = min(minY, loop[i + 1]); maxY = max(maxY, loop[i + 1]); i += 2
            }
            // The copy keeps loops in local space for clipPolygon and the cache.
            device.add(loop.copyOf().also { transformInPlace(it); toDevice(it) })
        }
        // A difference clip is never treated as convex and always builds a region.
        val convex = !difference && device.size == 1 && convexOutline(device[0])
        val region = if (convex) null else region(device, path.evenOdd, difference)
        if (key != null) regions[RegionKey(path.snapshot(), key.transform, difference)] =
            RegionEntry(region, if (convex) loops[0] else null, floatArrayOf(minX, minY, maxX, maxY))
        if (convex) { clipPolygon(loops[0]); return }
        if (!difference) clipRect(minX, minY, maxX - minX, maxY - minY)
        region?.let {
            state.region = Region(it.pieces, it.box, it.bounds, it.bottoms, it.src, it.sizes, it.evenOdd, state.region)
        }
    }

    /**
     * Whether a device-space outline is convex, judged after dropping near-duplicate points.
     * Outlines with fewer than three distinct points count as convex.
     */
    private fun convexOutline(points: FloatArray): Boolean {
        val p = FloatArray(points.size)
        var n = 0
        var i = 0
        while (i < points.size) {
            if (n <= 0 || !(abs(points[i] - p[n - 2]) < 0.01f) || !(abs(points[i + 1] - p[n - 1]) < 0.01f))
                { p[n++] = points[i]; p[n++] = points[i + 1] }
            i += 2
        }
        if (n > 4 && abs(p[0] - p[n - 2]) < 0.01f && abs(p[1] - p[n - 1]) < 0.01f) n -= 2
        val pn = n / 2
        // Such an outline passes as convex, and clipPolygon then adds no polygon clip for it.
        if (pn < 3) return true
        // Multiplying by the area's sign lets either winding direction pass the same test.
        val sign = if (signedArea(p, pn) >= 0f) 1f else -1f
        var turn = 0.0
        var k = 0
        while (k < pn) {
            val ax = p[k * 2]; val ay = p[k * 2 + 1]
            val bx = p[((k + 1) % pn) * 2]; val by = p[((k + 1) % pn) * 2 + 1]
            val cx = p[((k + 2) % pn) * 2]; val cy = p[((k + 2) % pn) * 2 + 1]
            val cross = ((bx - ax) * (cy - by) - (by - ay) * (cx - bx)) * sign
            if (cross < -0.01f) return false
            // Adds each vertex's turning angle. A simple convex outline totals 2π, and a star that
            // winds twice totals 4π, so the 3π limit separates them.
            turn += atan2(cross.toDouble(), ((bx - ax) * (cx - bx) + (by - ay) * (cy - by)).toDouble())
            k++
        }
        // A simple convex outline turns by 2π in total; outlines that wind further are rejected.
        return turn < 3.0 * PI
    }

    private fun region(loops: List<FloatArray>, evenOdd: Boolean, difference: Boolean): Region {
        // In difference mode the region is the box minus the path.
        fun inside(wp: Int, wb: Int): Boolean {
            val inPath = if (evenOdd) (wp and 1) != 0 else wp != 0
            return if (difference) wb != 0 && !inPath else inPath
        }


        var pl = Float.MAX_VALUE;
        var pt = Float.MAX_VALUE;
        var pr = -Float.MAX_VALUE;
        var pb = -Float.MAX_VALUE
        var points = 0
        for (p in loops) {
            points += p.size shr 1
            var i = 0
            while (i < p.size) {
                pl = min(pl, p[i]);
                pr = max(pr, p[i])
                pt = min(pt, p[i + 1]);
                pb = max(pb, p[i + 1])
                i += 2
            }
        }
        // The box sits two units beyond the rounded bounds, so its sides never touch the path. For
        // example, x bounds 0.5..10.2 give a box from -2 to 13.
        val box = if (difference) floatArrayOf(floor(pl) - 2f, floor(pt) - 2f, ceil(pr) + 2f, ceil(pb) + 2f) else null

        // Edges of every loop, plus the two vertical box sides for difference.
        val edges = RegionEdges(points + 2)
        for (p in loops) {
            val n = p.size shr 1
            for (i in 0 until n) {
                val j = (i + 1) % n
                edges.add(p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1], true)
            }
        }
        if (box != null) {
            // The two box sides run in opposite directions, so wb is non-zero only between them.
            edges.add(box[0], box[1], box[0], box[3], false)
            edges.add(box[2], box[3], box[2], box[1], false)
        }

        // Slab boundaries: every edge end plus every crossing of two edges.
        val m = edges.count
        var ys = FloatArray(m * 2 + 2);
        var yn = 0
        fun addY(y: Float) {
            if (yn == ys.size) ys = ys.copyOf(ys.size * 2)
            ys[yn++] = y
        }
        for (e in 0 until m) {
            addY(edges.ay[e])
            addY(edges.by[e])
        }
        val order = (0 until m).sortedBy { edges.ay[it] }
        for (a in 0 until m) {
            val i = order[a]
            var b = a + 1
            // Edges are sorted by ay, so once a later edge starts at or below i's by, no later
            // edge can overlap i in y.
            while (b < m && edges.ay[order[b]] < edges.by[i]) {
                val xc = edges.crossing(i, order[b])
                // A NaN crossing means the pair does not cross.
                if (!xc.isNaN()) {
                    addY(xc)
                }
                b++
            }
        }
        ys.sort(0, yn);
        run {
            var w = 0;
            // Boundaries closer than 1e-3 are merged, so no sliver slabs form. For example, 1.0,
            // 1.0005, 2.0 become 1.0, 2.0.
            for (i in 0 until yn) if (w == 0 || ys[i] - ys[w - 1] > 1e-3f) ys[w++] = ys[i]; yn = w
        }
        val slabs = max(yn - 1, 0)
        val spans = Spans()
        // The spans of slab k are those from slabStart[k] up to slabStart[k + 1].
        val slabStart = IntArray(slabs + 1)
        val active = IntArray(m)
        val xm = FloatArray(m)
        var an = 0
        var next = 0
        for (k in 0 until slabs) {
            val y0 = ys[k];
            val y1 = ys[k + 1];
            // No edge ends or crosses inside a slab, so the left-to-right order of edges at mid
            // holds for the whole slab.
            val mid = (y0 + y1) / 2
            var w = 0
            for (i in 0 until an) if (edges.by[active[i]] > mid) active[w++] = active[i]
            an = w
            // next only moves forward, because slabs are visited top to bottom and order is sorted
            // by ay.
            while (next < m && edges.ay[order[next]] < mid) {
                val e = order[next++]; if (edges.by[e] > mid) active[an++] = e
            }
            for (i in 0 until an) xm[active[i]] = edges.xAt(active[i], mid)
            // This is an insertion sort, since the order changes little from one slab to the next.
            for (i in 1 until an) {
                val e = active[i];
                var j = i - 1;
                while (j >= 0 && xm[active[j]] > xm[e]) {
                    active[j + 1] = active[j]; j--
                };
                active[j + 1] = e
            }
            slabStart[k] = spans.count
            var wp = 0;
            var wb = 0;
            var open = -1
            for (i in 0 until an) {
                val e = active[i]
                val was = inside(wp, wb)
                if (edges.path[e]) wp += edges.dir[e] else wb += edges.dir[e]
                val now = inside(wp, wb)
                // A span opens at the edge where the fill turns on and closes where it turns off.
                if (!was && now) open = e
                if (was && !now && open >= 0) {
                    var tl = edges.xAt(open, y0);
                    var tr = edges.xAt(e, y0);
                    var bl = edges.xAt(open, y1);
                    var br = edges.xAt(e, y1)
                    // Rounding can make the sides cross slightly. Both ends are then clamped to
                    // their midpoint.
                    if (tr < tl) {
                        tl = (tl + tr) / 2; tr = tl; }
                    if (br < bl) {
                        bl = (bl + br) / 2; br = bl; }
                    // Spans with no width at either the top or the bottom are dropped.
                    if (tr - tl > 1e-4f || br - bl > 1e-4f) spans.add(slabStart[k], open, e, tl, tr, bl, br)
                }
            }
        }
        slabStart[slabs] = spans.count

        val pieces = ArrayList<RegionPiece>()
        // Per slab, cut every span at the ends of its uncovered intervals and at the cap
        // x-positions, and emit one piece per strip.
        val sx = spans.xs
        val top = FloatArray(spans.count * 2 + 4)
        val bottom = FloatArray(spans.count * 2 + 4)
        for (k in 0 until slabs) {
            for (s in slabStart[k] until slabStart[k + 1]) {
                val tl = sx[s * 4];
                val tr = sx[s * 4 + 1];
                val bl = sx[s * 4 + 2];
                val br = sx[s * 4 + 3]
                // Intervals of the span's top and bottom not covered by the neighbouring slabs.
                val tn = if (k > 0) uncovered(tl, tr, sx, slabStart[k - 1], slabStart[k], 2, top) else if (box == null) {
                    top[0] = tl; top[1] = tr; 2
                } else 0
                val bn =
                    if (k < slabs - 1) uncovered(
                        bl,
                        br,
                        sx,
                        slabStart[k + 1],
                        slabStart[k + 2],
                        0,
                        bottom
                    ) else if (box == null) {
                        bottom[0] = bl; bottom[1] = br; 2
                    } else 0
                val y0 = ys[k];
                val y1 = ys[k + 1]
                // Limit lines: verticals just beyond the span, horizontals one unit beyond the
                // slab, and midlines towards the neighbouring spans of the same slab.
                val limits = ArrayList<FloatArray>(6)
                val lx = min(tl, bl) - 1;
                val rx = max(tr, br) + 1
                limits.add(floatArrayOf(lx, y1, lx, y0))
                limits.add(floatArrayOf(rx, y0, rx, y1))
                limits.add(floatArrayOf(lx, y0 - 1, rx, y0 - 1))
                limits.add(floatArrayOf(rx, y1 + 1, lx, y1 + 1))
                // sx[s * 4 - 3] and sx[s * 4 - 1] are the previous span's tr and br.
                if (s > slabStart[k]) limits.add(
                    floatArrayOf(
                        (sx[s * 4 - 1] + bl) / 2,
                        y1,
                        (sx[s * 4 - 3] + tl) / 2,
                        y0
                    )
                )
                // sx[s * 4 + 4] and sx[s * 4 + 6] are the next span's tl and bl.
                if (s + 1 < slabStart[k + 1]) limits.add(
                    floatArrayOf(
                        (tr + sx[s * 4 + 4]) / 2,
                        y0,
                        (br + sx[s * 4 + 6]) / 2,
                        y1
                    )
                )

                // Caps from the span ends of the neighbouring slabs that fall inside this span.
                val caps = ArrayList<Cap>()
                if (k > 0) capsAt(
                    edges,
                    spans,
                    slabStart[k - 1],
                    slabStart[k],
                    tl,
                    tr,
                    y0,
                    true,
                    caps
                )
                if (k < slabs - 1) capsAt(
                    edges,
                    spans,
                    slabStart[k + 1],
                    slabStart[k + 2],
                    bl,
                    br,
                    y1,
                    false,
                    caps
                )

                spanPieces(
                    y0,
                    y1,
                    tl,
                    tr,
                    bl,
                    br,
                    edges.path[spans.sides[s * 2]],
                    edges.path[spans.sides[s * 2 + 1]],
                    top,
                    tn,
                    bottom,
                    bn,
                    limits,
                    caps,
                    pieces,
                )
            }
        }
        // After sorting by t, cumulativeMaxY is non-decreasing: entry i is the largest b among
        // pieces 0 to i.
        pieces.sortBy { it.t }
        // Overall bounds, and the running maximum bottom of the sorted pieces.
        val bounds = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        val cumulativeMaxY = FloatArray(pieces.size)
        for ((i, p) in pieces.withIndex()) {
            bounds[0] = min(bounds[0], p.l); bounds[1] = min(bounds[1], p.t)
            bounds[2] = max(bounds[2], p.r); bounds[3] = max(bounds[3], p.b)
            cumulativeMaxY[i] = if (i == 0) p.b else max(cumulativeMaxY[i - 1], p.b)
        }
        // All loops are laid end to end; the point count of each loop is passed alongside.
        val src = FloatArray(points * 2)
        var o = 0
        for (p in loops) {
            p.copyInto(src, o, 0, p.size); o += p.size
        }
        return Region(pieces.toTypedArray(), box, bounds, cumulativeMaxY, src, IntArray(loops.size) { loops[it].size shr 1 }, evenOdd, null)
    }

    private class Cap(val x: Float, val right: Boolean, val line: FloatArray)

    // Adds caps for the span ends of a neighbouring slab that lie strictly inside [a, b] and
    // whose side slants inwards away from the shared boundary.
    private fun capsAt(
        edges: RegionEdges,
        spans: Spans,
        from: Int,
        to: Int,
        a: Float,
        b: Float,
        y: Float,
        top: Boolean,
        out: MutableList<Cap>,
    ) {
        val xs = spans.xs
        /**
         * For the slab above, its bottom pair lies on the shared line y.
         */
        val at = if (top) 2 else 0     // the neighbour's x-pair on the shared boundary
        val far = if (top) 0 else 2    // the neighbour's x-pair on its other side
        for (s in from until to) {
            val c = xs[s * 4 + at];
            val d = xs[s * 4 + at + 1]
            // Only a left end strictly inside [a, b] counts, and only when the neighbour's
            // far-side left x lies further right, so the side slants inward.
            if (c > a + 1e-3f && c < b - 1e-3f && xs[s * 4 + far] > c + 1e-3f) cap(
                edges,
                spans.sides[s * 2],
                c,
                true,
                y,
                top,
                out
            )
            if (d > a + 1e-3f && d < b - 1e-3f && xs[s * 4 + far + 1] < d - 1e-3f) cap(
                edges,
                spans.sides[s * 2 + 1],
                d,
                false,
                y,
                top,
                out
            )
        }
    }

    // Adds a cap along path edge e, oriented so that a point just beside the cap lies on the
    // non-negative side of its line.
    private fun cap(
        edges: RegionEdges,
        e: Int,
        x: Float,
        right: Boolean,
        y: Float,
        top: Boolean,
        out: MutableList<Cap>,
    ) {
        if (!edges.path[e]) return    // box edges get no cap
        var line = floatArrayOf(edges.ax[e], edges.ay[e], edges.bx[e], edges.by[e])
        // The probe sits half a unit to the cap's open side and one unit into this slab.
        val side = edgeSide(line, 0, x + if (right) 0.5f else -0.5f, if (top) y + 1f else y - 1f)
        if (side < 0) line = floatArrayOf(line[2], line[3], line[0], line[1])
        out.add(Cap(x, right, line))
    }

    // Writes the x-intervals of [a,b] not covered by [sx[from..to)] lefts/rights at `at`.
    private fun uncovered(a: Float, b: Float, xs: FloatArray, from: Int, to: Int, at: Int, out: FloatArray): Int {
        var n = 0;
        var x = a
        for (s in from until to) {
            val c = xs[s * 4 + at];
            val d = xs[s * 4 + at + 1]
            // Spans are in x order, so ones ending at or before x are skipped, and the loop stops
            // at the first one starting at or beyond b. For example, a = 0, b = 10 with spans [2,
            // 4] and [6, 12] yields [0, 2] and [4, 6].
            if (d <= x) continue
            if (c >= b) break
            if (c - x > 1e-3f) {
                out[n] = x; out[n + 1] = c; n += 2; }
            x = max(x, d)
            if (x >= b) break
        }
        if (b - x > 1e-3f) {
            out[n] = x; out[n + 1] = b; n += 2; }
        return n
    }

    // Cuts one span's quad at the ends of the uncovered intervals and at the cap positions,
    // and emits a region piece for each strip.
    private fun spanPieces(
        y0: Float, y1: Float,
        tl: Float, tr: Float, bl: Float, br: Float,
        // Whether the left and right sides of the span lie on the path.
        leftSoft: Boolean,
        rightSoft: Boolean,
        top: FloatArray,
        tn: Int,
        bottom: FloatArray,
        bn: Int,
        limits: List<FloatArray>,
        caps: List<Cap>,
        out: MutableList<RegionPiece>,
    ) {
        // The quad tl, tr, br, bl with side labels 0 = top, 1 = right, 2 = bottom, 3 = left;
        // sides made by a cut get label 4.
        val px = floatArrayOf(tl, tr, br, bl)
        val py = floatArrayOf(y0, y0, y1, y1)
        val pl = intArrayOf(0, 1, 2, 3)
        val cuts = FloatArray(tn + bn + caps.size)
        var cn = 0
        for (i in 0 until tn) {
            // Only cuts strictly inside the quad's top or bottom are kept.
            if (top[i] > tl + 1e-3f && top[i] < tr - 1e-3f) {
                cuts[cn++] = top[i]
            }
        }
        for (i in 0 until bn) {
            if (bottom[i] > bl + 1e-3f && bottom[i] < br - 1e-3f) {
                cuts[cn++] = bottom[i]
            }
        }
        for (c in caps) cuts[cn++] = c.x
        cuts.sort(0, cn)
        // Dedup.
        var unique = 0
        for (i in 0 until cn) {
            if (unique == 0 || cuts[i] - cuts[unique - 1] > 1e-3f) cuts[unique++] = cuts[i]
        }
        cn = unique
        // A convex quad clipped by two vertical lines has at most 6 vertices, so 12 leaves room.
        val ax = FloatArray(12)
        val ay = FloatArray(12)
        val al = IntArray(12)
        val bx = FloatArray(12)
        val by = FloatArray(12)
        val bl = IntArray(12)
        // cn cuts make cn + 1 strips. Strip c lies between cuts[c - 1] and cuts[c].
        for (c in 0..cn) {
            var n = 4
            px.copyInto(ax)
            py.copyInto(ay)
            pl.copyInto(al)
            if (c > 0) {
                n = cutX(ax, ay, al, n, cuts[c - 1], keepRight = true, bx, by, bl)
                bx.copyInto(ax, 0, 0, n)
                by.copyInto(ay, 0, 0, n)
                bl.copyInto(al, 0, 0, n)
            }
            if (c < cn && n >= 3) {
                n = cutX(ax, ay, al, n, cuts[c], keepRight = false, bx, by, bl)
                bx.copyInto(ax, 0, 0, n)
                by.copyInto(ay, 0, 0, n)
                bl.copyInto(al, 0, 0, n)
            }
            if (n < 3) continue
            // Top and bottom sides are soft where they fall in an uncovered interval, the left
            // and right sides where they lie on the path; cut sides are hard.
            val soft = BooleanArray(n)
            for (i in 0 until n) {
                // A side's x midpoint decides whether it falls in an uncovered interval.
                val mid = (ax[i] + ax[(i + 1) % n]) / 2
                soft[i] = when (al[i]) {
                    0 -> within(top, tn, mid)
                    1 -> rightSoft
                    2 -> within(bottom, bn, mid)
                    3 -> leftSoft
                    else -> false
                }
            }
            // NaN never matches in the cap filter, so outer strips get only caps at their inner
            // cut.
            val lo = if (c > 0) cuts[c - 1] else Float.NaN
            val hi = if (c < cn) cuts[c] else Float.NaN
            // A right cap belongs to the strip starting at its x, a left cap to the strip ending
            // at it.
            val stripCaps =
                if (caps.isEmpty()) emptyList() else caps.filter { if (it.right) abs(it.x - lo) <= 1e-3f else abs(it.x - hi) <= 1e-3f }
                    .map { it.line }
            regionPiece(ax, ay, soft, n, limits, stripCaps)?.let { out.add(it) }
        }
    }

    // True when x lies in one of the intervals stored as start, end pairs in the first n values.
    private fun within(intervals: FloatArray, n: Int, x: Float): Boolean {
        var i = 0
        while (i < n) {
            if (x >= intervals[i] && x <= intervals[i + 1]) return true
            i += 2
        }
        return false
    }

    // Sutherland-Hodgman: keep the part at x >= at (keepRight) or x <= at.
    // A crossing point starts either the cut side (label 4) or the rest of the crossed side.
    private fun cutX(
        xs: FloatArray, ys: FloatArray, ls: IntArray, n: Int, at: Float, keepRight: Boolean,
        ox: FloatArray, oy: FloatArray, ol: IntArray,
    ): Int {
        var k = 0
        for (i in 0 until n) {
            val j = (i + 1) % n
            val ii = if (keepRight) xs[i] >= at else xs[i] <= at
            val ij = if (keepRight) xs[j] >= at else xs[j] <= at
            if (ii) {
                ox[k] = xs[i]; oy[k] = ys[i]; ol[k] = ls[i]; k++ }
            if (ii != ij) {
                // ii differs from ij, so xs[j] differs from xs[i] and f lies in [0, 1].
                val f = (at - xs[i]) / (xs[j] - xs[i])
                ox[k] = at; oy[k] = ys[i] + (ys[j] - ys[i]) * f
                // Leaving the kept side starts the cut side. Entering it continues the crossed
                // side's label.
                ol[k] = if (ii) 4 else ls[i]; k++
            }
        }
        return k
    }

    /** Shift [line] parallel to itself by [by] px (returns a new line). */
    private fun offsetLine(line: FloatArray, by: Float): FloatArray {
        val dx = line[2] - line[0]; val dy = line[3] - line[1]
        // Dividing by at least 1e-6 keeps a zero-length line from producing NaN. For example,
        // (0,0)-(10,0) shifted by 0.5 becomes (0,0.5)-(10,0.5).
        val inv = by / max(length(dx, dy), 1e-6f)
        val ox = -dy * inv; val oy = dx * inv
        return floatArrayOf(line[0] + ox, line[1] + oy, line[2] + ox, line[3] + oy)
    }

    /**
     * Region coverage. Coalesces near-duplicate neighbours of [xs]/[ys] (the later point's [soft] flag wins),
     * drops wrap-around duplicates, and returns null for degenerate or non-positive-area polygons.
     */
    private fun regionPiece(
        xs: FloatArray, ys: FloatArray, soft: BooleanArray, count: Int,
        limits: List<FloatArray>, caps: List<FloatArray>,
    ): RegionPiece? {
        val px = FloatArray(count); val py = FloatArray(count); val pSoft = BooleanArray(count)
        var n = 0
        for (k in 0 until count) {
            // Points within 1e-4 of the previous kept point merge into it, and only their soft
            // flag is taken.
            if (n > 0 && abs(xs[k] - px[n - 1]) < 1e-4f && abs(ys[k] - py[n - 1]) < 1e-4f) {
                pSoft[n - 1] = soft[k]; continue
            }
            px[n] = xs[k]; py[n] = ys[k]; pSoft[n] = soft[k]; n++
        }
        // This trims closing points that repeat the first one, but always keeps at least one
        // point.
        while (n > 1 && abs(px[0] - px[n - 1]) < 1e-4f && abs(py[0] - py[n - 1]) < 1e-4f) n--
        if (n < 3) return null
        val poly = FloatArray(n * 2) { i -> if (i % 2 == 0) px[i / 2] else py[i / 2] }
        // Clockwise polygons have negative area and are rejected as well, so orientation matters.
        if (signedArea(poly, n) <= 1e-6f) return null
        // Soft edges are covered; their outer limit is shifted by half a pixel.
        val cover = ArrayList<FloatArray>(n + caps.size); val lim = ArrayList<FloatArray>(n + limits.size)
        var l = Float.MAX_VALUE; var t = Float.MAX_VALUE; var r = -Float.MAX_VALUE; var b = -Float.MAX_VALUE
        for (k in 0 until n) {
            val k2 = (k + 1) % n
            val line = floatArrayOf(px[k], py[k], px[k2], py[k2])
            if (pSoft[k]) cover.add(line)
            // Soft edges limit half a pixel inward, while their detect lines below sit half a
            // pixel outward.
            lim.add(if (pSoft[k]) offsetLine(line, -0.5f) else line)
        }
        cover.addAll(caps); lim.addAll(limits)
        val invLen = FloatArray(cover.size) { i ->
            1f / max(length(cover[i][2] - cover[i][0], cover[i][3] - cover[i][1]), 1e-6f)
        }
        val detect = Array(cover.size) { offsetLine(cover[it], 0.5f) }
        for (k in 0 until n) {
            l = min(l, px[k]); r = max(r, px[k]); t = min(t, py[k]); b = max(b, py[k])
        }
        // The bounds are padded by 1 px to reach the soft half-pixel fringe.
        return RegionPiece(
            cover.toTypedArray(), invLen, detect, lim.toTypedArray(),
            l - 1f, t - 1f, r + 1f, b + 1f,
        )
    }

    /** Reverses [p] in place when its signed area is negative. */
    private fun orient(p: FloatArray) {
        if (signedArea(p, p.size / 2) >= 0f) return
        // This swaps vertex k with vertex n-1-k. With n=5 it makes two swaps (0↔4, 1↔3) and vertex
        // 2 stays.
        for (k in 0 until p.size / 4) {
            val j = p.size / 2 - 1 - k
            val tx = p[k * 2]; val ty = p[k * 2 + 1]
            p[k * 2] = p[j * 2]; p[k * 2 + 1] = p[j * 2 + 1]
            p[j * 2] = tx; p[j * 2 + 1] = ty
        }
    }

    /** Maps a local rounded box to pixels: [l, t, r, b, radiusX, radiusY] written into [out]. */
    private fun boxPx(x: Float, y: Float, w: Float, h: Float, radius: Float, out: FloatArray = FloatArray(6)): FloatArray {
        // The radius is clamped to [0, min(w,h)/2]. For example, w=10, h=4 and radius 5 give 2.
        val r = max(0f, min(radius, min(w, h) / 2f))
        val ax = x * state.sx + state.tx
        val bx = (x + w) * state.sx + state.tx
        val ay = y * state.sy + state.ty
        val by = (y + h) * state.sy + state.ty
        // A negative scale flips the edges, so min/max keeps l<=r and t<=b.
        out[0] = min(ax, bx); out[1] = min(ay, by)
        out[2] = max(ax, bx); out[3] = max(ay, by)
        out[4] = r * abs(state.sx); out[5] = r * abs(state.sy)
        return out
    }

    /** Fills a rounded box under the current rounded clip, drawing the clip outline itself where that is cheaper. */
    private inline fun clippedFill(x: Float, y: Float, w: Float, h: Float, radius: Float, fill: (FloatArray) -> Unit) {
        val dcp = state.rclip
        // The clip box is mapped back through division by sx and sy below, so rotation or
        // non-positive scale takes the plain path.
        if (dcp == null || state.rot != null || state.sx <= 0f || state.sy <= 0f) {
            val d = rrectScratch(0, x, y, w, h, radius)
            unclipped(x, y, w, h, radius) { fill(d) }; return
        }
        val b = boxPx(x, y, w, h, radius, boxTmp)
        val k = dcp.box; val eps = 1e-3f
        // The fill box contains the clip box.
        val nested = b[0] <= k[0] + eps && b[1] <= k[1] + eps && b[2] >= k[2] - eps &&
            b[3] >= k[3] - eps && b[4] <= k[4] + eps && b[5] <= k[5] + eps
        val safe = dcp.safe
        // The fill box lies inside one of the clip's safe bands.
        val grid = b[0] >= safe[0] && b[1] >= safe[1] && b[2] <= safe[2] && b[3] <= safe[3] ||
            b[0] >= safe[4] && b[1] >= safe[5] && b[2] <= safe[6] && b[3] <= safe[7]
        // If the fill does not contain the clip and is in a safe band or has a visible radius, the
        // fill shape is drawn rather than the clip outline.
        if (!nested && (grid || b[4] > 0.5f || b[5] > 0.5f)) {
            val d = rrectScratch(0, x, y, w, h, radius)
            if (!grid) {
                unclipped(x, y, w, h, radius) { fill(d) }
                return
            }
            // Inside a safe band the innermost clip cannot cut the fill, so it is dropped.
            state.rclip = dcp.parent
            // The finally block restores the clip even if the fill throws.
            try { unclipped(x, y, w, h, radius) { fill(d) } }
            finally { state.rclip = dcp }
            return
        }
        // Otherwise fill the clip outline, cut to the fill box, without the innermost clip.
        val poly = if (nested) dcp.edge
                   else clipToBox(dcp.edge, b[0], b[1], b[2], b[3])
        // Fewer than three vertices enclose no area, so nothing is drawn.
        if (poly.size < 6) return
        state.rclip = dcp.parent
        try {
            // This converts the clip's pixel box to local units, so unclipped can drop outer clips
            // that contain the clip box.
            val rx = (k[0] - state.tx) / state.sx; val ry = (k[1] - state.ty) / state.sy
            val rw = (k[2] - k[0]) / state.sx; val rh = (k[3] - k[1]) / state.sy
            val rr = k[4] / state.sx
            unclipped(rx, ry, rw, rh, rr) { fill(poly) }
        } finally { state.rclip = dcp }
    }

    /** Clips polygon [p] to the box [l], [t], [r], [b], one side at a time. */
    private fun clipToBox(p: FloatArray, l: Float, t: Float, r: Float, b: Float): FloatArray {
        var cur = p
        for (side in 0 until 4) {
            val n = cur.size / 2
            if (n == 0) break
            val bound = when (side) { 0 -> l; 1 -> t; 2 -> r; else -> b }
            val axis = side % 2  // 0 = x, 1 = y
            val keepGreater = side < 2  // left/top: keep >= ; right/bottom: keep <=

            fun inside(i: Int): Boolean {
                val v = cur[i * 2 + axis]
                return if (keepGreater) v >= bound else v <= bound
            }

            val out = FloatArray((n + 1) * 2)
            var k = 0
            for (i in 0 until n) {
                val j = (i + 1) % n
                val cIn = inside(i)
                val nIn = inside(j)
                if (cIn) { out[k++] = cur[i * 2]; out[k++] = cur[i * 2 + 1] }
                if (cIn != nIn) {
                    val ai = cur[i * 2 + axis]; val aj = cur[j * 2 + axis]
                    // No division by zero here, because equal axis values always give equal inside
                    // results, so a crossing implies ai != aj.
                    val tt = (bound - ai) / (aj - ai)
                    val ix = cur[i * 2] + (cur[j * 2] - cur[i * 2]) * tt
                    val iy = cur[i * 2 + 1] + (cur[j * 2 + 1] - cur[i * 2 + 1]) * tt
                    // The crossing point is written exactly on the bound so that rounding cannot
                    // leave it slightly outside.
                    if (axis == 0) { out[k++] = bound; out[k++] = iy } else { out[k++] = ix; out[k++] = bound }
                }
            }
            cur = out.copyOf(k)
        }
        return cur
    }

    /** Runs [draw] without the enclosing rounded clips that fully contain the box and so cannot cut into it. */
    private inline fun unclipped(x: Float, y: Float, w: Float, h: Float, radius: Float, draw: () -> Unit) {
        val saved = state.rclip
        if (saved == null) {
            draw()
            return
        }
        // Rotated boxes are not tested, so every clip stays active.
        if (state.rot != null) {
            draw()
            return
        }
        val b = boxPx(x, y, w, h, radius, boxTmp)
        var c: RClip? = saved
        while (c != null) {
            val k = c.box
            val e = 0.001f
            // The walk stops at the first clip that is not a rounded rect or does not contain the
            // box within 0.001 px, including its radii. Clips past that one are always kept.
            if (!c.rrect || b[0] < k[0] - e || b[1] < k[1] - e || b[2] > k[2] + e || b[3] > k[3] + e ||
                b[4] < k[4] - e || b[5] < k[5] - e
            ) {
                break
            }
            c = c.parent
        }
        state.rclip = c
        try {
            draw()
        } finally {
            state.rclip = saved
        }
    }

    /** The texture for flat fills: the current texture when shading, else the current glyph page or the white texture. */
    private fun whitePage(): Any =
        if (shading != null) batchTexture
        else batchTexture as? PolyGlyphPage.Page ?: whiteTexture()

    protected fun begin(texture: Any, premultiplied: Boolean, nearest: Boolean = false) {
        applyBlend()
        if (whiteOnly && premultiplied == batchPremul &&
            (texture === batchTexture || (texture is PolyGlyphPage.Page && batchTexture is PolyGlyphPage.Page))
        ) {
            // The open batch only holds flat fills, so it can continue on this texture without a flush.
            if (texture !== batchTexture || nearest != batchNearest) clipLogs.lastOrNull()?.begin(texture, premultiplied, nearest)
            batchTexture = texture; batchNearest = nearest
        } else switchBatch(texture, premultiplied, nearest)
        // Once a real texture is begun, the batch is no longer flat-only, so later texture changes
        // flush.
        whiteOnly = false
    }

    /** Starts a flat fill on the white page, keeping the batch flat-only if it was. */
    private fun beginWhite() {
        applyBlend()
        if (shading != null) { begin(whitePage(), false, batchNearest); return }
        // This is read before switchBatch, which may flush. The batch stays flat-only if it was
        // flat-only or empty before, or is empty afterwards.
        val onWhite = whiteOnly || count == 0
        switchBatch(whitePage(), false, batchNearest)
        whiteOnly = onWhite || count == 0
    }

    /** Makes [texture] the active batch texture, flushing pending vertices only when the batch state changes. */
    private fun switchBatch(texture: Any, premultiplied: Boolean, nearest: Boolean) {
        if (texture !== batchTexture || premultiplied != batchPremul || nearest != batchNearest) {
            clipLogs.lastOrNull()?.begin(texture, premultiplied, nearest)
        }
        // The clip log hears about every state change, but pending vertices are flushed only when
        // there are some.
        if (count > 0 && (texture !== batchTexture || premultiplied != batchPremul || nearest != batchNearest)) flush()
        batchTexture = texture; batchPremul = premultiplied; batchNearest = nearest
    }

    protected fun quadPx(x0: Float, y0: Float, x1: Float, y1: Float, u0: Float, v0: Float, u1: Float, v1: Float, color: Int) {
        // The corners go around the quad in order: top-left, bottom-left, bottom-right, top-right
        // for x0<x1 and y0<y1.
        vertex(x0, y0, u0, v0, color); vertex(x0, y1, u0, v1, color)
        vertex(x1, y1, u1, v1, color); vertex(x1, y0, u1, v0, color)
    }

    protected fun vertexPx(x: Float, y: Float, u: Float, v: Float, color: Int) {
        vertex(x, y, u, v, color)
    }

    protected fun resetTessellator() {
        state = State(1f, 1f, 0f, 0f, 1f, null, null)
        stack.clear(); layers.clear(); boxCount = 0
        count = 0; qn = 0
        batchTexture = whiteTexture(); batchPremul = false; batchNearest = false; whiteOnly = true
        drawBlend = 0; wantBlend = 0
        discardFrom = Int.MAX_VALUE; antiAliased = true
        minX = Float.MAX_VALUE; minY = Float.MAX_VALUE; maxX = -Float.MAX_VALUE; maxY = -Float.MAX_VALUE
    }

    protected fun flush() {
        // Runs before the count check, so layer marks are recorded even when no vertices are
        // pending.
        clipLogs.lastOrNull()?.event(CLIP_FLUSH)
        for (i in 0 until layers.size) {
            val l = layers[i]
            if (l.mark == null) {
                // Vertices queued before an unmarked layer's start are submitted first, so that
                // layer begins at index 0 when its mark is taken.
                if (l.start > 0) submitPrefix(l.start)
                l.mark = layerMark()
            }
        }
        // Layer bookkeeping above still runs when the buffer is empty.
        if (count == 0) return
        val b = boundsTmp
        b[0] = minX; b[1] = minY; b[2] = maxX; b[3] = maxY
        submitBuffer(batchTexture, batchPremul, batchNearest, verts, colors, count, b)
        count = 0
        whiteOnly = true
        // Inverted sentinels, so the next vertex's min and max replace them.
        minX = Float.MAX_VALUE
        minY = Float.MAX_VALUE
        maxX = -Float.MAX_VALUE
        maxY = -Float.MAX_VALUE
    }

    protected open fun submitBuffer(texture: Any, premultiplied: Boolean, nearest: Boolean, verts: FloatArray,
                                    colors: IntArray, count: Int, bounds: FloatArray) {
        // Copies the arrays because verts and colors are reused for later batches.
        submit(texture, premultiplied, nearest, verts.copyOf(count * 4), colors.copyOf(count), bounds)
    }

    // Submits the first [n] vertices and shifts the rest (and the layer starts) down.
    private fun submitPrefix(n: Int) {
        submitBuffer(batchTexture, batchPremul, batchNearest, verts, colors, n, boundsOf(verts, n))
        // Moves the remaining count - n vertices to the front. Layer starts are shifted by the
        // same n below.
        System.arraycopy(verts, n * 4, verts, 0, (count - n) * 4)
        System.arraycopy(colors, n, colors, 0, count - n)
        count -= n
        for (i in 0 until layers.size) {
            val layer = layers[i]
            layer.start = layer.start - n
        }
        // Recomputed from the vertices that are left, since the submitted prefix may have set the
        // old extremes.
        val b = boundsOf(verts, count)
        minX = b[0]
        minY = b[1]
        maxX = b[2]
        maxY = b[3]
    }

    /**
     * Returns boundsTmp itself, so bounds given to submit are overwritten by the next boundsOf or
     * flush.
     */
    private fun boundsOf(v: FloatArray, vertices: Int): FloatArray {
        val b = boundsTmp
        b[0] = Float.MAX_VALUE
        b[1] = Float.MAX_VALUE
        b[2] = -Float.MAX_VALUE
        b[3] = -Float.MAX_VALUE
        for (i in 0 until vertices) {
            b[0] = min(b[0], v[i * 4])
            b[1] = min(b[1], v[i * 4 + 1])
            b[2] = max(b[2], v[i * 4])
            b[3] = max(b[3], v[i * 4 + 1])
        }
        return b
    }

    /**
     * Keeps the original alpha bits and scales only RGB. For example, 0x80FF0000 has alpha 128/255
     * ≈ 0.502, red becomes 128, and the result is 0x80800000.
     */
    private fun premultiplied(color: Int): Int =
        (color and 0x00FFFFFF.inv()) or (scaleArgb(color, (color ushr 24) / 255f) and 0x00FFFFFF)

    private fun scaleArgb(color: Int, alpha: Float): Int {
        var out = 0
        var shift = 0; while (shift < 32) {
            // Alpha is scaled too, but premultiplied masks it away.
            val c = (((color ushr shift) and 0xFF) * alpha).roundToInt().coerceIn(0, 255)
            out = out or (c shl shift)
            shift += 8
        }
        return out
    }

    /** Scales the alpha channel of [color] by [alpha]. */
    protected fun mulAlpha(color: Int, alpha: Float): Int {
        // Values of 1 or more return the color unchanged, so alpha is never raised. For example,
        // alpha 0x80 with 0.5 gives 0x40.
        if (alpha >= 1f) return color
        val a = ((color ushr 24) * alpha).roundToInt().coerceIn(0, 255)
        return (a shl 24) or (color and 0x00FFFFFF)
    }

    /**
     * Uses absolute values, so a mirrored axis still counts as a positive scale.
     */
    private fun scaleAvg(): Float = (abs(state.sx) + abs(state.sy)) / 2f

    /**
     * Corner arc segments for a rounded corner of [radius] logical px at the current scale; 0 for corners of half a
     * pixel or less.
     */
    fun cornerSegments(radius: Float): Int {
        val r = radius * scaleAvg()
        // Clamped to 2..16 segments. For example, r = 9 px gives ceil(3 * 1.6) = 5. The 16 limit
        // keeps slot * 17 + segs within a slot's 17 entries.
        return if (r <= 0.5f) 0 else min(16, max(2, ceil(kotlin.math.sqrt(r) * 1.6f).toInt()))
    }

    /**
     * Writes a logical rounded rect as a final-coordinate polygon into a reused buffer chosen by [slot] and [segs].
     * A returned view is overwritten by the next call with the same slot and segment count; callers needing two
     * shapes alive at once use different slots.
     */
    private fun rrectScratch(slot: Int, x: Float, y: Float, w: Float, h: Float, radius: Float,
                             segs: Int = cornerSegments(radius)): FloatArray {
        // rrectBuffers holds 34 entries, so slot must be 0 or 1.
        val i = slot*17 + segs
        return (rrectBuffers[i] ?: FloatArray(rrectSize(segs)).also { rrectBuffers[i] = it })
            .let { rrectPoints(x, y, w, h, radius, segs, it) }
    }

    /**
     * Four corners of segs + 1 points, x and y each. segs = 0 gives 8 floats, exactly the four
     * plain-rect corners.
     */
    private fun rrectSize(segs: Int): Int = 4 * (segs + 1) * 2

    /** Logical rounded-rect polygon, interleaved x,y in final coordinates. */
    private fun rrectPoints(x: Float, y: Float, w: Float, h: Float, radius: Float,
                            segs: Int = cornerSegments(radius), out: FloatArray = FloatArray(rrectSize(segs))): FloatArray {
        // A negative radius becomes 0, and the radius never exceeds half the shorter side, so
        // opposite arcs cannot cross.
        val r = max(0f, min(radius, min(w, h) / 2f))
        if (segs == 0) { // Tiny: plain rect.
            out[0] = x; out[1] = y; out[2] = x + w; out[3] = y
            out[4] = x + w; out[5] = y + h; out[6] = x; out[7] = y + h
            transformInPlace(out)
            return out
        }
        // Corner centers TL, TR, BR, BL; [cornerTrig] holds each corner's unit (cos, sin) offsets.
        val trig = cornerTrig(segs)
        val per = (segs + 1) * 2
        for (corner in 0 until 4) {
            val cx = if (corner == 0 || corner == 3) x + r else x + w - r
            val cy = if (corner < 2) y + r else y + h - r
            var k = corner * per
            // k indexes both out and trig, which share the same per-corner layout.
            while (k < (corner + 1) * per) {
                out[k] = cx + trig[k] * r
                out[k + 1] = cy + trig[k + 1] * r
                k += 2
            }
        }
        transformInPlace(out)
        return out
    }

    /** Maps written polygon points through the current affine transform. */
    private fun transformInPlace(p: FloatArray) {
        val s = this.state
        var i = 0; while (i < p.size) {
            p[i] = p[i] * s.sx + s.tx
            p[i + 1] = p[i + 1] * s.sy + s.ty
            i += 2
        }
    }

    // Reusable scratch arrays by slot; a request larger than the slot's array grows it to at least double.
    private fun floats(slot: Int, size: Int): FloatArray {
        val a = floatScratch[slot]
        if (a != null && a.size >= size) return a
        // Starts from 32 floats when the slot is empty. For example, a request for 40 gives
        // max(40, 64) = 64.
        val n = max(size, (a?.size ?: 32) * 2)
        return FloatArray(n).also { floatScratch[slot] = it }
    }

    private fun ints(slot: Int, size: Int): IntArray {
        val a = intScratch[slot]
        if (a != null && a.size >= size) return a
        val n = max(size, (a?.size ?: 16) * 2)
        return IntArray(n).also { intScratch[slot] = it }
    }

    /**
     * Fills polygon [p] of [n] points: a fan for convex shapes, [quads] or ear clipping otherwise, plus an
     * antialiasing ring. [keepBatch] keeps the current batch instead of switching to the white page. A pixel-aligned
     * rectangle takes the direct fill path that emits no feather ring.
     */
    private fun fillPolygonPx(p: FloatArray, n: Int, color: Int, convex: Boolean, uv: UvMap? = null,
                               keepBatch: Boolean = false, quads: IntArray? = null) {
        if (n < 3) return
        val c0 = mulAlpha(color, this.state.alpha)
        if (invisible(c0)) return
        // The direct path applies only to plain four-point fills outside recording; anything else
        // needs the feathered path.
        if (convex && n == 4 && uv == null && quads == null && !this.recording && alignedRect(p, c0, keepBatch)) return

        // Pick the offset direction from the winding so `outer` lies outside the shape.
        val outward = signedArea(p, n) > 0f
        val dir = if (outward) 1f else -1f
        val inner = this.floats(0, n * 2)
        val outer = this.floats(1, n * 2)
        offsetPolygon(p, n, dir, inner, outer)

        if (!keepBatch && !this.recording) this.beginWhite()
        val iuv = this.uvs(inner, n, uv, 2)
        val ouv = this.uvs(outer, n, uv, 3)
        // The inner polygon is tested, not p, because offsetting can make a convex input concave.
        if (!convex && (quads != null || !isConvexLoop(inner, n))) {
            if (quads != null) {
                for (q in quads.indices step 4) {
                    val a = quads[q]*2; val b = quads[q+1]*2; val c = quads[q+2]*2; val d = quads[q+3]*2
                    quadVerts(inner[a], inner[a+1], iuv[a], iuv[a+1], c0, inner[b], inner[b+1], iuv[b], iuv[b+1], c0,
                        inner[c], inner[c+1], iuv[c], iuv[c+1], c0, inner[d], inner[d+1], iuv[d], iuv[d+1], c0)
                }
            } else {
                val flat = this.earClip(inner, n)
                for (k in flat.indices step 3) {
                    fillPolygonPxTri(this, inner, iuv, c0, flat[k], flat[k + 1], flat[k + 2])
                }
            }
        } else {
            // Each step emits a quad from point 0 to i..i+2. For n = 5 that is quad 0,1,2,3 and
            // then triangle 0,3,4. For n = 4 it is a single quad.
            var i = 1; while (i + 2 < n) {
                this.quadVerts(inner[0], inner[1], iuv[0], iuv[1], c0, inner[i*2], inner[i*2+1], iuv[i*2], iuv[i*2+1], c0,
                    inner[i*2+2], inner[i*2+3], iuv[i*2+2], iuv[i*2+3], c0, inner[i*2+4], inner[i*2+5], iuv[i*2+4], iuv[i*2+5], c0)
                i += 2
            }
            if (i + 1 < n) fillPolygonPxTri(this, inner, iuv, c0, 0, i, i + 1)
        }
        if (!this.antiAliased) return
        // Same RGB with zero alpha, so the ramp fades out without darkening toward black.
        val clear = c0 and 0x00FFFFFF
        // Feather ring: one quad per edge, ramping from the fill color to transparent.
        var i = 0; while (i < n) {
            // Wraps to point 0 so the closing edge also gets a feather quad.
            val j = (i + 1) % n
            this.quadVerts(inner[i*2], inner[i*2+1], iuv[i*2], iuv[i*2+1], c0, outer[i*2], outer[i*2+1], ouv[i*2], ouv[i*2+1], clear,
                outer[j*2], outer[j*2+1], ouv[j*2], ouv[j*2+1], clear, inner[j*2], inner[j*2+1], iuv[j*2], iuv[j*2+1], c0)
            i++
        }
    }

    /**
     * Emits an axis-aligned, pixel-snapped rectangle lying inside every rounded clip as one quad; returns false when
     * [p] is not one.
     */
    private fun alignedRect(p: FloatArray, c: Int, keepBatch: Boolean): Boolean {
        val s = this.state
        // Rotated or holed states always take the general path.
        if (s.rot != null || s.hole != null) return false
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        var i = 0
        while (i < 4) {
            val x = p[i * 2]; val y = p[i * 2 + 1]
            val rx = round(x); val ry = round(y)
            // Every corner must lie within 0.001 of an integer pixel.
            if (abs(x - rx) > 0.001f || abs(y - ry) > 0.001f) return false
            minX = min(minX, rx); minY = min(minY, ry)
            maxX = max(maxX, rx); maxY = max(maxY, ry)
            i++
        }
        // Must be at least one pixel wide and tall.
        if (maxX - minX < 1f || maxY - minY < 1f) return false
        var lastVertical = false
        i = 0
        while (i < 4) {
            val j = (i + 1) % 4
            val vertical = abs(p[i * 2] - p[j * 2]) <= 0.002f
            val horizontal = abs(p[i * 2 + 1] - p[j * 2 + 1]) <= 0.002f
            // Each edge must be exactly one of vertical or horizontal.
            if (vertical == horizontal) return false
            // Edges must alternate direction, which rules out degenerate shapes such as a
            // doubled-back line.
            if (i > 0 && vertical == lastVertical) return false
            lastVertical = vertical
            i++
        }
        var rc = s.rclip
        while (rc != null) {
            // All four corners must lie inside every rounded clip up the parent chain, otherwise
            // the clip's curve would be ignored.
            if (!inside(rc, minX, minY) || !inside(rc, maxX, minY) || !inside(rc, maxX, maxY) || !inside(rc, minX, maxY)) return false
            rc = rc.parent
        }
        if (!keepBatch) beginWhite()
        // Same uv value as the shared whiteUvs and strokeRing.
        val u = 1f / 512f
        quadPx(minX, minY, maxX, maxY, u, u, u, u, c)
        return true
    }

    /** Per-point uvs from [uv], or the shared white-page uvs when it is null. */
    private fun uvs(p: FloatArray, n: Int, uv: UvMap?, slot: Int): FloatArray {
        if (uv == null) {
            // Grows to at least double and is refilled. The array is shared, so callers must treat
            // it as read-only.
            if (this.whiteUvs.size < n * 2) whiteUvs = FloatArray(max(n * 2, whiteUvs.size * 2)).apply { fill(1f/512f) }
            return this.whiteUvs
        }
        // Slots 2 and 3 keep uv arrays apart from the inner and outer arrays in slots 0 and 1.
        // strokeRing uses slots 4–7.
        val out = floats(slot, n * 2)
        var i = 0; while (i < n) {
            uv.map(p[i*2], p[i*2+1], this.uvTmp)
            out[i*2] = this.uvTmp[0]; out[i*2+1] = this.uvTmp[1]
            i++
        }
        return out
    }

    /**
     * Antialiased ring between [outerPts] and [innerPts]: full coverage on both boundaries, ramps to transparency
     * just beyond them, with the area between meshed solid unless [band] is false. [shade] supplies per-vertex
     * colors; null uses [color] uniformly, in which case a transparent color draws nothing.
     */
    private fun strokeRing(outerPts: FloatArray, innerPts: FloatArray, n: Int, color: Int, shade: Shader? = null,
                           band: Boolean = true) {
        val c = mulAlpha(color, this.state.alpha)
        // A shaded ring draws even when color is transparent, since shade supplies the colors.
        if (shade == null && invisible(c)) return
        if (n < 3) return

        val onOut = signedArea(outerPts, n) > 0f
        val dir = if (onOut) 1f else -1f
        val oIn = this.floats(4, n * 2)
        val oOut = this.floats(5, n * 2)
        val iIn = this.floats(6, n * 2)
        val iOut = this.floats(7, n * 2)
        offsetPolygon(outerPts, n, dir, oIn, oOut)
        // The inner boundary is offset with the opposite sign so its feather lies inside the hole.
        offsetPolygon(innerPts, n, -dir, iIn, iOut)

        // Shaded rings draw on the white page, others on the plain white batch.
        if (shade != null) begin(whitePage(), true) else beginWhite()
        val w = 1f / 512f
        // Int slots 0–3 are used only here.
        val oc = this.ints(0, n); val ic = this.ints(1, n); val ocl = this.ints(2, n); val icl = this.ints(3, n)
        var i = 0; while (i < n) {
            oc[i] = strokeRingAt(shade, c, this, oIn, i); ic[i] = strokeRingAt(shade, c, this, iIn, i) // full coverage on the rim
            ocl[i] = strokeRingClear(shade, c, oOut, i); icl[i] = strokeRingClear(shade, c, iOut, i) // transparent outside
            i++
        }

        var i2 = 0; while (i2 < n) {
            val j = (i2 + 1) % n
            val a = i2 * 2; val b = j * 2
            if (band) this.quadVerts(oIn[a], oIn[a+1], w, w, oc[i2], iIn[a], iIn[a+1], w, w, ic[i2],
                iIn[b], iIn[b+1], w, w, ic[j], oIn[b], oIn[b+1], w, w, oc[j])
            if (this.antiAliased) {
                this.quadVerts(oIn[a], oIn[a+1], w, w, oc[i2], oOut[a], oOut[a+1], w, w, ocl[i2],
                    oOut[b], oOut[b+1], w, w, ocl[j], oIn[b], oIn[b+1], w, w, oc[j])
                this.quadVerts(iIn[a], iIn[a+1], w, w, ic[i2], iOut[a], iOut[a+1], w, w, icl[i2],
                    iOut[b], iOut[b+1], w, w, icl[j], iIn[b], iIn[b+1], w, w, ic[j])
            }
            i2++
        }
    }

    /**
     * Subdivides the edges of [outer] into pieces of at most [step], interpolating the matching [inner] points with
     * the same fractions so the two lists stay paired.
     */
    private fun densify(outer: FloatArray, inner: FloatArray, step: Float = 4f): Pair<FloatArray, FloatArray> {
        // inner must hold at least as many points as outer.
        val n = outer.size / 2
        val ks = IntArray(n) { i ->
            val j = (i + 1) % n
            // Every edge gets at least one piece. For example, a 10 px edge with step 4 gives 3
            // pieces at f = 0, 1/3 and 2/3. The endpoint comes from the next edge.
            max(1, ceil(hypot(outer[j*2] - outer[i*2], outer[j*2+1] - outer[i*2+1]) / step).toInt())
        }
        val outPts = FloatArray(ks.sum() * 2); val innerPts = FloatArray(outPts.size)
        var p = 0
        var i = 0; while (i < n) {
            val j = (i + 1) % n
            val k = ks[i]
            var t = 0; while (t < k) {
                val f = t.toFloat() / k
                outPts[p] = outer[i*2] + (outer[j*2] - outer[i*2]) * f
                outPts[p+1] = outer[i*2+1] + (outer[j*2+1] - outer[i*2+1]) * f
                innerPts[p] = inner[i*2] + (inner[j*2] - inner[i*2]) * f
                innerPts[p+1] = inner[i*2+1] + (inner[j*2+1] - inner[i*2+1]) * f
                p += 2; t++
            }
            i++
        }
        return outPts to innerPts
    }

    /** Signed area of the polygon (shoelace formula). */
    private fun signedArea(p: FloatArray, n: Int): Float {
        var a = 0f
        var i = 0; while (i < n) {
            val j = (i + 1) % n
            // The sign follows the winding, and a degenerate polygon gives 0. For example,
            // (0,0),(1,0),(1,1),(0,1) gives +1.
            a += p[i*2] * p[j*2 + 1] - p[j*2] * p[i*2 + 1]
            i++
        }
        return a / 2f
    }

    // Moves each vertex along the mitred normal of its two edges, half a pixel inward and half a
    // pixel outward; repeated points are skipped when looking for the neighbouring edges.
    private fun offsetPolygon(p: FloatArray, n: Int, dir: Float, inner: FloatArray, outer: FloatArray) {
        for (i in 0 until n) {
            var prev = (i + n - 1) % n
            var next = (i + 1) % n
            var s = 2
            // Steps back past points equal to this one so the edge has a real direction; it gives
            // up after n - 1 tries. An edge of near-zero length keeps its length divisor at 1.
            while (s < n && offsetPolygonSame(p, prev, i)) {
                prev = (i + n - s) % n
                s++
            }
            s = 2
            while (s < n && offsetPolygonSame(p, next, i)) {
                next = (i + s) % n
                s++
            }
            var e0x = p[2 * i] - p[2 * prev]
            var e0y = p[2 * i + 1] - p[2 * prev + 1]
            var e1x = p[2 * next] - p[2 * i]
            var e1y = p[2 * next + 1] - p[2 * i + 1]
            val l0 = length(e0x, e0y).let { if (it > 1e-4f) it else 1f }
            val l1 = length(e1x, e1y).let { if (it > 1e-4f) it else 1f }
            e0x /= l0; e0y /= l0; e1x /= l1; e1y /= l1
            val n0x = -e0y * dir
            val n0y = e0x * dir
            val n1x = -e1y * dir
            val n1y = e1x * dir
            var mx = (n0x + n1x) / 2f
            var my = (n0y + n1y) / 2f
            val d2 = mx * mx + my * my
            if (d2 > 1e-6f) {
                // Scaling the mean of the two unit normals by 1/d2 gives the mitre offset: at a
                // right angle the mean (0.5, 0.5) has d2 = 0.5, so k = 2 and the offset (1, 1) is
                // √2 long. The cap of 4 keeps sharp spikes from shooting far out. When d2 is near
                // zero, as at a reversal, the vertex is not moved.
                val k = (1f / d2).coerceAtMost(4f)
                mx *= k; my *= k
            }
            val x = p[2 * i]
            val y = p[2 * i + 1]
            // Without antialiasing inner and outer both equal the input point.
            val reach = if (antiAliased) 0.5f else 0f
            inner[2 * i] = x + mx * reach
            inner[2 * i + 1] = y + my * reach
            outer[2 * i] = x - mx * reach
            outer[2 * i + 1] = y - my * reach
        }
    }

    private fun earClip(p: FloatArray, n: Int): IntArray {
        // Room for n - 2 triangles, the most a simple polygon of n points can give.
        val out = IntArray((n - 2).coerceAtLeast(0) * 3)
        if (n < 3) return out
        val ccw = signedArea(p, n) < 0f
        val prev = ints(4, n); val next = ints(5, n); val reflex = ints(6, n)
        for (i in 0 until n) { prev[i] = (i + n - 1) % n; next[i] = (i + 1) % n }
        for (i in 0 until n)
            reflex[i] = if (earClipConvex(p, ccw, prev[i], i, next[i])) 0 else 1
        var t = 0
        var size = n
        var b = 0
        var stall = 0
        // Stops after a full lap with no ear found, so a degenerate or self-crossing polygon ends
        // early and the output is trimmed to the triangles made.
        while (size > 3 && stall < size) {
            val a = prev[b]; val c = next[b]
            if (reflex[b] == 0 && !earClipBlocked(next, reflex, p, this, a, b, c)) {
                out[t++] = a; out[t++] = b; out[t++] = c
                next[a] = c; prev[c] = a
                size--
                reflex[a] = if (earClipConvex(p, ccw, prev[a], a, c)) 0 else 1
                reflex[c] = if (earClipConvex(p, ccw, a, c, next[c])) 0 else 1
                // Steps back to a, whose convexity just changed, so it is tried next.
                b = a
                stall = 0
            } else {
                b = c; stall++
            }
        }
        if (size == 3) { out[t++] = prev[b]; out[t++] = b; out[t++] = next[b] }
        return if (t == out.size) out else out.copyOf(t)
    }

    // True when the point is inside or on the triangle, whichever way the triangle winds.
    private fun pointInTri(px: Float, py: Float, p: FloatArray, a: Int, b: Int, c: Int): Boolean {
        val d1 = pointInTriSide(px, py, p[2 * a], p[2 * a + 1], p[2 * b], p[2 * b + 1])
        val d2 = pointInTriSide(px, py, p[2 * b], p[2 * b + 1], p[2 * c], p[2 * c + 1])
        val d3 = pointInTriSide(px, py, p[2 * c], p[2 * c + 1], p[2 * a], p[2 * a + 1])
        val neg = d1 < 0f || d2 < 0f || d3 < 0f
        val pos = d1 > 0f || d2 > 0f || d3 > 0f
        // A point on an edge has a zero side value, so it counts as inside.
        return !(neg && pos)
    }

    // Flattens each subpath into a loop of x, y pairs, with tangent arcs as runs of short lines.
    private fun flatten(path: PolyPath): List<FloatArray> {
        val loops = ArrayList<FloatArray>()
        val cur = Ref.ObjectRef<FloatArray>().also { it.element = FloatArray(32) }
        val size = Ref.IntRef()
        val lastX = Ref.FloatRef(); val lastY = Ref.FloatRef()
        path.visit(FlattenVisitor(size, loops, this, cur, lastX, lastY))
        // The last subpath may end without a close.
        if (size.element >= 6) loops.add(cur.element.copyOf(size.element))
        // Repeated points are dropped, and a loop left with fewer than three points with them.
        val out = ArrayList<FloatArray>(loops.size)
        for (loop in loops) dedupe(loop).let { if (it.size >= 6) out.add(it) }
        return out
    }

    // Drops points within 0.001 of the point kept before them, and the last point when it
    // repeats the first. size counts floats, not points.
    private fun dedupe(p: FloatArray, size: Int = p.size): FloatArray {
        val out = FloatArray(size)
        var n = 0
        var i = 0
        while (i < size) {
            val x = p[i]
            val y = p[i + 1]
            // Points are compared with the last point kept, so a run of tiny steps is dropped
            // until it drifts more than 0.001 away. The first point is always kept.
            if (n < 2 || length(out[n - 2] - x, out[n - 1] - y) > 0.001f) {
                out[n++] = x; out[n++] = y
            }
            i += 2
        }
        // Needs at least two points, so a lone point is never removed against itself.
        if (n >= 4 && length(out[0] - out[n - 2], out[1] - out[n - 1]) <= 0.001f) n -= 2
        return if (n == out.size) out else out.copyOf(n)
    }

    // Emits the quad in the given order, or reversed after the first corner when its signed area
    // is positive, so every quad reaches the batch with the same winding.
    @Suppress("LongParameterList")
    private fun quadVerts(
        x0: Float, y0: Float, u0: Float, v0: Float, c0: Int,
        x1: Float, y1: Float, u1: Float, v1: Float, c1: Int,
        x2: Float, y2: Float, u2: Float, v2: Float, c2: Int,
        x3: Float, y3: Float, u3: Float, v3: Float, c3: Int,
    ) {
        val ax = x1 - x0
        val ay = y1 - y0
        val bx = x2 - x0
        val by = y2 - y0
        val cx = x3 - x0
        val cy = y3 - y0
        // Twice the signed area of the quad, summed over the triangles (0,1,2) and (0,2,3).
        val area = ax * by - bx * ay + (bx * cy - cx * by)
        if (recording) {
            // The recording path keeps only positions and colors, and nothing reaches vertex.
            if (area > 0f) { record(x0, y0, c0); record(x3, y3, c3); record(x2, y2, c2); record(x1, y1, c1) }
            else { record(x0, y0, c0); record(x1, y1, c1); record(x2, y2, c2); record(x3, y3, c3) }
            return
        }
        if (area > 0f) {
            vertex(x0, y0, u0, v0, c0)
            vertex(x3, y3, u3, v3, c3)
            vertex(x2, y2, u2, v2, c2)
            vertex(x1, y1, u1, v1, c1)
        } else {
            vertex(x0, y0, u0, v0, c0)
            vertex(x1, y1, u1, v1, c1)
            vertex(x2, y2, u2, v2, c2)
            vertex(x3, y3, u3, v3, c3)
        }
    }

    // Sets the image that tints text and keeps the current scale and translation, which map
    // vertices into the fill's space.
    internal fun textFill(fill: PolyImageFill?) {
        textFill = fill
        // The transform is captured now, so later changes to the state do not move the fill.
        val s = state
        fillSx = s.sx; fillSy = s.sy; fillTx = s.tx; fillTy = s.ty
    }

    private fun warpedVertex(x: Float, y: Float, u: Float, v: Float, color: Int) {
        val sh = shading
        if (sh == null) {
            wu[qn] = u; wv[qn] = v
        } else {
            // Shading is taken from path-space x and y, before any rotation or projection.
            shade(sh, x, y, uvTmp); wu[qn] = uvTmp[0]; wv[qn] = uvTmp[1]
        }
        wx[qn] = x; wy[qn] = y; wc[qn] = color
        qn++
        if (qn < 4) return
        qn = 0
        val s = state
        val q = s.proj
        val fill = textFill
        // Bounds of the projected corners, and the range of w across them.
        var x0 = Float.MAX_VALUE; var y0 = Float.MAX_VALUE
        var x1 = -Float.MAX_VALUE; var y1 = -Float.MAX_VALUE
        var w0 = Float.MAX_VALUE; var w1 = -Float.MAX_VALUE
        for (i in 0..3) {
            // Rotation is applied before the projection.
            val m = s.rot
            val rx = if (m == null) wx[i] else m[0] * wx[i] + m[1] * wy[i] + m[4]
            val ry = if (m == null) wy[i] else m[2] * wx[i] + m[3] * wy[i] + m[5]
            var px = rx; var py = ry
            if (q != null) {
                // w is clamped to at least 0.05 so a corner at or behind the eye never divides by
                // zero or flips sign.
                val w = (q[6] * rx + q[7] * ry + q[8]).coerceAtLeast(MIN_W)
                w0 = min(w0, w); w1 = maxOf(w1, w)
                px = (q[0] * rx + q[1] * ry + q[2]) / w
                py = (q[3] * rx + q[4] * ry + q[5]) / w
            }
            x0 = min(x0, px); y0 = min(y0, py); x1 = maxOf(x1, px); y1 = maxOf(y1, py)
        }
        val extent = maxOf(x1 - x0, y1 - y0)
        // A projection whose w barely changes across the quad needs no subdivision.
        val projects = q != null && w1 > w0 * WARP_FLAT
        // For example, a projected quad 100 across gets ceil(100 / 24) = 5 cells per side. With an
        // image fill it gets ceil(100 / 12) = 9, capped to 8 below, so one quad is never cut into
        // more than 64 cells.
        var n = if (projects) ceil(extent / WARP_STEP).toInt() else 1
        // An image fill is sampled at the cell corners, so it subdivides finer.
        if (fill != null) n = max(n, ceil(extent / FILL_STEP).toInt())
        val cells = n.coerceIn(1, MAX_WARP)
        val step = 1f / cells
        val log = clipLogs.lastOrNull()
        // Each cell is logged and cut as a quad of its own.
        for (r in 0 until cells) for (cl in 0 until cells) {
            this.warpCorner(0, cl * step, r * step, fill)
            this.warpCorner(1, (cl + 1) * step, r * step, fill)
            this.warpCorner(2, (cl + 1) * step, (r + 1) * step, fill)
            this.warpCorner(3, cl * step, (r + 1) * step, fill)
            if (log != null) logQuad(log, s.rot != null)
            cutQuad(s.clip, s.rclip, s.mask, s.hole, s.region)
        }
    }

    // Fills corner k of the current cell from its position (a, b) in the warped quad, tinted by
    // the fill image when there is one.
    private fun warpCorner(k: Int, a: Float, b: Float, fill: PolyImageFill?) {
        val x = bilinear(wx, a, b)
        val y = bilinear(wy, a, b)
        var c = PolyGradient.lerpArgb(
            PolyGradient.lerpArgb(wc[0], wc[1], a), PolyGradient.lerpArgb(wc[3], wc[2], a), b,
        )
        // Undoes the scale and translation captured by textFill, so the fill is sampled in its own
        // space before the point goes to device space.
        if (fill != null) c = tinted(c, fillSample(fill, (x - fillTx) / fillSx, (y - fillTy) / fillSy))
        val pt = warpPt
        pt[0] = x; pt[1] = y; toDevice(pt)
        qx[k] = pt[0]; qy[k] = pt[1]
        qu[k] = bilinear(wu, a, b); qv[k] = bilinear(wv, a, b); qc[k] = c
    }

    // Corners run around the quad: 0 and 1 along the top, 3 and 2 along the bottom.
    private fun bilinear(p: FloatArray, a: Float, b: Float): Float {
        val top = p[0] + (p[1] - p[0]) * a
        val bot = p[3] + (p[2] - p[3]) * a
        return top + (bot - top) * b
    }

    // Bilinear sample of the fill's RGBA bitmap at (x, y), returned as ARGB.
    private fun fillSample(f: PolyImageFill, x: Float, y: Float): Int {
        val b = f.bitmap
        val bw = b.width
        val bh = b.height
        if (bw <= 0 || bh <= 0) return 0
        // The half-pixel shift centres samples on pixel centres; neighbours outside the bitmap
        // clamp to the edge pixel. For example, u = 0 gives fx = -0.5, so the edge pixel is used
        // at full weight.
        val fx = f.u(x, y) * bw - 0.5f
        val fy = f.v(x, y) * bh - 0.5f
        val ix = floor(fx).toInt()
        val iy = floor(fy).toInt()
        val ax = fx - ix
        val ay = fy - iy
        val xa = ix.coerceIn(0, bw - 1); val xb = (ix + 1).coerceIn(0, bw - 1)
        val ya = iy.coerceIn(0, bh - 1); val yb = (iy + 1).coerceIn(0, bh - 1)
        val px = b.pixels
        var out = 0
        val o00 = (ya * bw + xa) * 4; val o10 = (ya * bw + xb) * 4
        val o01 = (yb * bw + xa) * 4; val o11 = (yb * bw + xb) * 4
        for (ch in 0..3) {
            val c00 = (px[o00 + ch].toInt() and 0xFF).toFloat()
            val c10 = (px[o10 + ch].toInt() and 0xFF).toFloat()
            val c01 = (px[o01 + ch].toInt() and 0xFF).toFloat()
            val c11 = (px[o11 + ch].toInt() and 0xFF).toFloat()
            val top = c00 + (c10 - c00) * ax
            val bottom = c01 + (c11 - c01) * ax
            // Bytes are read as R, G, B, A and packed as ARGB: channel 3 goes to bit 24, channels
            // 0 to 2 go to bits 16, 8 and 0.
            out = out or ((top + (bottom - top) * ay + 0.5f).toInt().coerceIn(0, 255) shl (if (ch == 3) 24 else 16 - ch * 8))
        }
        return out
    }

    // Multiplies the color by the fill sample channel by channel; in a premultiplied batch the
    // color channels also take the fill's alpha.
    private fun tinted(color: Int, fill: Int): Int {
        val fa = fill ushr 24
        // Alpha is rounded with +127; the color channels are truncated.
        var out = ((((color ushr 24) * fa) + 127) / 255) shl 24
        for (sh in intArrayOf(16, 8, 0)) {
            var c = (((color ushr sh) and 0xFF) * ((fill ushr sh) and 0xFF)) / 255
            // The fill is taken as straight alpha, so a premultiplied batch scales its color
            // channels too: color 0xFF808080 with fill 0x80FFFFFF gives alpha 128 and channel 128
            // * 128 / 255 = 64.
            if (batchPremul) c = c * fa / 255
            out = out or (c shl sh)
        }
        return out
    }

    private fun vertex(x: Float, y: Float, u: Float, v: Float, color: Int) {
        // While discarding, vertices are dropped, and qn does not advance.
        if (discarding) return
        val s = state
        if (textFill == null && s.proj == null) {
            // No fill and no projection: corners go straight to device space and the quad is cut
            // once the fourth arrives.
            val m = s.rot
            val i = qn
            if (m == null) {
                qx[i] = x; qy[i] = y
            } else {
                qx[i] = m[0] * x + m[1] * y + m[4]
                qy[i] = m[2] * x + m[3] * y + m[5]
            }
            val sh = shading
            if (sh == null) {
                qu[i] = u; qv[i] = v
            } else {
                shade(sh, x, y, uvTmp); qu[i] = uvTmp[0]; qv[i] = uvTmp[1]
            }
            qc[i] = color
            // After each of the first three corners this only advances qn. On the fourth it resets
            // qn to 0 and lets the quad through.
            if ((i < 3).let { if (it) qn = i + 1 else qn = 0; !it }) {
                val log = clipLogs.lastOrNull()
                if (log != null) logQuad(log, m != null)
                cutQuad(s.clip, s.rclip, s.mask, s.hole, s.region)
            }
        } else {
            warpedVertex(x, y, u, v, color);
        }
    }

    // Clips the assembled quad against the box, the clip chain, the hole chain, the regions and
    // the masks in turn, then emits what is left.
    private fun cutQuad(box: FloatArray?, clipped: RClip?, masked: Mask?, hole: RClip?, region: Region?) {
        var crosses = 0
        if (box != null) {
            val l = box[0]; val t = box[1]; val r = box[2]; val b = box[3]
            // A quad with every corner beyond one edge of the box is dropped at once.
            if (allAtMost(qx, l) || allAtLeast(qx, r) || allAtMost(qy, t) || allAtLeast(qy, b)) return
            if (!allWithin(qx, l, r) || !allWithin(qy, t, b)) {
                val minX = min(min(qx[0], qx[1]), min(qx[2], qx[3]))
                val maxX = max(max(qx[0], qx[1]), max(qx[2], qx[3]))
                val minY = min(min(qy[0], qy[1]), min(qy[2], qy[3]))
                val maxY = max(max(qy[0], qy[1]), max(qy[2], qy[3]))
                // Bit 1 is left, 2 right, 4 top and 8 bottom. Only the crossed edges are passed to
                // boxCut.
                if (minX < l) crosses = 1
                if (maxX > r) crosses = crosses or 2
                if (minY < t) crosses = crosses or 4
                if (maxY > b) crosses = crosses or 8
                if (crosses != 0 && clearOutside(box)) crosses = 0
            }
        }
        var rclip = clipped
        // Only the leading clips that already contain the quad are skipped. From the first one
        // that does not, every parent is applied.
        while (rclip != null && quadInside(rclip)) rclip = rclip.parent
        var mask = masked
        // Fully opaque masks at the head of the chain are skipped the same way.
        while (mask != null && maskOpaque(mask.fade)) mask = mask.parent
        // Nothing to cut: the quad goes out as it is.
        if (crosses == 0 && rclip == null && mask == null && hole == null && region == null) {
            emitQuad()
            return
        }
        polyUsed = 0
        val quad = poly()
        for (i in 0..3) quad.add(qx[i], qy[i], qu[i], qv[i], qc[i])
        var a = clipA; a.clear()
        // box is not null here, because crosses is only set inside the box check.
        if (crosses == 0) a.add(quad) else boxCut(quad, box!!, crosses, a)
        var buf = a
        if (rclip != null && buf.isNotEmpty()) {
            var c: RClip? = rclip
            while (c != null && buf.isNotEmpty()) {
                val out = other(buf)
                for (p in buf) cut(p, c, out)
                buf = out
                c = c.parent
            }
        }
        if (hole != null && buf.isNotEmpty()) {
            var c: RClip? = hole
            while (c != null && buf.isNotEmpty()) {
                val out = other(buf)
                for (p in buf) cutHole(p, c, out)
                buf = out
                c = c.parent
            }
        }
        var g = region
        while (g != null && buf.isNotEmpty()) {
            val out = other(buf)
            for (p in buf) cutRegion(p, g, out)
            buf = out
            g = g.parent
        }
        while (mask != null && buf.isNotEmpty()) {
            val m = mask.fade
            val out = other(buf)
            for (p in buf) faded(p, m, out)
            buf = out
            mask = mask.parent
        }
        for (p in buf) if (!clear(p)) emitFan(p)
    }

    /**
     * Fills the quad a[ia], b[ib], c[ic], d[id], each point taken from its own interleaved ring and
     * coloured on its own, sampling the white texel at [uv].
     */
    private fun q(
        uv: Float,
        a: FloatArray, ia: Int, ca: Int,
        b: FloatArray, ib: Int, cb: Int,
        c: FloatArray, ic: Int, cc: Int,
        d: FloatArray, id: Int, cd: Int,
    ) {
        quadVerts(
            a[ia * 2], a[ia * 2 + 1], uv, uv, ca,
            b[ib * 2], b[ib * 2 + 1], uv, uv, cb,
            c[ic * 2], c[ic * 2 + 1], uv, uv, cc,
            d[id * 2], d[id * 2 + 1], uv, uv, cd,
        )
    }

    /**
     * Offsets [loop] by half a pixel to each side, [dir] choosing which side is inside, keeps the
     * inner and outer rings as a pair in [rings] for the edge fade, and returns the inner ring, the
     * part that is filled solid.
     */
    private fun fillWithHolesRing(rings: MutableList<FloatArray>, loop: FloatArray, dir: Float): FloatArray {
        val n = loop.size / 2
        val inner = FloatArray(loop.size)
        val outer = FloatArray(loop.size)
        offsetPolygon(loop, n, dir, inner, outer)
        rings.add(inner)
        rings.add(outer)
        return inner
    }

    /**
     * Draws a textured rect: local box [x], [y], [w], [h], device box [x0]..[y1], texture
     * coordinates [ua]..[vb] and the sampling bounds [uLo]..[vHi] that keep filtering inside the
     * source. Under a rounded clip the rect is filled as a polygon whose uvs follow the clamped
     * slices, so its edges and the clip's are anti-aliased; otherwise it is emitted as quads.
     */
    private fun texturedQuad(
        x: Float, y: Float, w: Float, h: Float,
        x0: Float, y0: Float, x1: Float, y1: Float,
        ua: Float, va: Float, ub: Float, vb: Float, tint: Int,
        uLo: Float = min(ua, ub), uHi: Float = max(ua, ub), vLo: Float = min(va, vb), vHi: Float = max(va, vb),
    ) {
        val s = state
        // The polygon path maps device points back along ascending slices, so it needs an
        // unrotated state with the rect running left to right and top to bottom.
        if (s.rclip == null || s.rot != null || s.proj != null || !(x1 > x0) || !(y1 > y0) || !(s.sx > 0f) || !(s.sy > 0f)) {
            texturedPieces(x0, y0, x1, y1, ua, va, ub, vb, mulAlpha(tint, s.alpha), uLo, uHi, vLo, vHi)
            return
        }
        val nx = slices(x0, x1, ua, ub, uLo, uHi, sliceXd, sliceXt)
        val ny = slices(y0, y1, va, vb, vLo, vHi, sliceYd, sliceYt)
        val xd = sliceXd.copyOf(nx)
        val xt = sliceXt.copyOf(nx)
        val yd = sliceYd.copyOf(ny)
        val yt = sliceYt.copyOf(ny)
        // Triangles are cut at the inner slice boundaries, so the piecewise uv is exact on each piece.
        val cutsX = xd.copyOfRange(1, nx - 1)
        val cutsY = yd.copyOfRange(1, ny - 1)
        val uv = UvMap { px, py, out ->
            out[0] = pieceAt(px, xd, xt)
            out[1] = pieceAt(py, yd, yt)
        }
        clippedFill(x, y, w, h, 0f) { p -> fillPolygonCut(p, p.size / 2, tint, uv, cutsX, cutsY) }
    }

    /** Maps points already scaled and translated through the rotation and projection into device pixels, in place. */
    private fun toDevice(p: FloatArray) {
        val s = state
        val m = s.rot
        val q = s.proj
        if (m == null && q == null) return
        var i = 0
        while (i + 1 < p.size) {
            var x = p[i]
            var y = p[i + 1]
            if (m != null) {
                val rx = m[0] * x + m[1] * y + m[4]
                val ry = m[2] * x + m[3] * y + m[5]
                x = rx; y = ry
            }
            if (q != null) {
                // Same clamp of w as in warpedVertex, so a point behind the eye never flips.
                val w = (q[6] * x + q[7] * y + q[8]).coerceAtLeast(MIN_W)
                val px = (q[0] * x + q[1] * y + q[2]) / w
                val py = (q[3] * x + q[4] * y + q[5]) / w
                x = px; y = py
            }
            p[i] = x
            p[i + 1] = y
            i += 2
        }
    }

    /** Whether every edge of the closed outline [p] runs horizontally or vertically. */
    private fun axisAligned(p: FloatArray): Boolean {
        val n = p.size / 2
        for (i in 0 until n) {
            val j = (i + 1) % n
            if (abs(p[j * 2] - p[i * 2]) > ALIGN_EPSILON && abs(p[j * 2 + 1] - p[i * 2 + 1]) > ALIGN_EPSILON) return false
        }
        return true
    }

    /**
     * Adds the convex device-space outline [points] as a polygon clip inside the current ones, with
     * half-pixel rings for its anti-aliased edge.
     */
    private fun polygonClip(points: FloatArray) {
        val p = dedupe(points)
        val n = p.size / 2
        if (n < 3) return
        orient(p)
        var l = Float.MAX_VALUE; var t = Float.MAX_VALUE; var r = -Float.MAX_VALUE; var b = -Float.MAX_VALUE
        for (i in 0 until n) {
            l = min(l, p[i * 2]); r = max(r, p[i * 2])
            t = min(t, p[i * 2 + 1]); b = max(b, p[i * 2 + 1])
        }
        val inner = FloatArray(p.size)
        val outer = FloatArray(p.size)
        offsetPolygon(p, n, 1f, inner, outer)
        state.rclip = RClip(p, inner, outer, state.rclip, NO_SAFE, floatArrayOf(l, t, r, b, 0f, 0f), false)
    }

    override fun translate(dx: Float, dy: Float) {
        val s = state
        s.tx += dx * s.sx
        s.ty += dy * s.sy
    }

    override fun scale(sx: Float, sy: Float) {
        val s = state
        s.sx *= sx
        s.sy *= sy
    }

    /**
     * An animated scale also scales [State.glyphScale], so text keeps the glyph size it was
     * rasterized at and is stretched instead of re-rasterized on every frame of the animation.
     */
    override fun animatedScale(sx: Float, sy: Float) {
        scale(sx, sy)
        val k = max(abs(sx), abs(sy))
        if (k > 0f && !k.isInfinite()) state.glyphScale *= k
    }

    override fun rotate(degrees: Float) {
        if (degrees % 360f == 0f) return
        val a = Math.toRadians(degrees.toDouble())
        // Quarter turns come out exact, so a rect turned by them stays axis-aligned.
        val c = cos(a).toFloat().let { if (abs(it) < 1e-7f) 0f else it }
        val s = sin(a).toFloat().let { if (abs(it) < 1e-7f) 0f else it }
        concatLinear(c, -s, s, c)
    }

    override fun skew(sx: Float, sy: Float) {
        if (sx == 0f && sy == 0f) return
        concatLinear(1f, sx, sy, 1f)
    }

    /**
     * Composes the local linear map [[a], [b]; [c], [d]] (x' = a x + b y, y' = c x + d y) into the
     * state. Scale and translation stay as they are, and the map, conjugated by the scale and taken
     * about the translated origin, joins the rotation applied after them.
     */
    private fun concatLinear(a: Float, b: Float, c: Float, d: Float) {
        val s = state
        // A collapsed axis leaves nothing to turn.
        if (s.sx == 0f || s.sy == 0f) return
        val la = a
        val lb = b * s.sx / s.sy
        val lc = c * s.sy / s.sx
        val ld = d
        val e = s.tx - (la * s.tx + lb * s.ty)
        val f = s.ty - (lc * s.tx + ld * s.ty)
        val m = s.rot
        s.rot = if (m == null) floatArrayOf(la, lb, lc, ld, e, f) else floatArrayOf(
            m[0] * la + m[1] * lc, m[0] * lb + m[1] * ld,
            m[2] * la + m[3] * lc, m[2] * lb + m[3] * ld,
            m[0] * e + m[1] * f + m[4], m[2] * e + m[3] * f + m[5],
        )
    }

    /** Scale and translation as [sx, sy, tx, ty]; null under a rotation or projection, which they can't describe. */
    override fun deviceTransform(): FloatArray? {
        val s = state
        if (s.rot != null || s.proj != null) return null
        return floatArrayOf(s.sx, s.sy, s.tx, s.ty)
    }

    /**
     * Pushes [fade] as a mask on every later draw until the matching restore. Its stops are kept in
     * device pixels; under a rotation the fade no longer runs along a device axis and is left out.
     */
    override fun saveLayerFade(fade: PolyFade) {
        save()
        val s = state
        if (s.rot != null || s.proj != null || fade.stops.isEmpty()) return
        val k = if (fade.vertical) s.sy else s.sx
        val t = if (fade.vertical) s.ty else s.tx
        var stops = FloatArray(fade.stops.size) { fade.stops[it] * k + t }
        var alphas = fade.alphas
        var colors = fade.colors
        // A mirrored axis reverses the stops, which must ascend.
        if (k < 0f) {
            stops = stops.reversedArray()
            alphas = alphas.reversedArray()
            colors = colors?.reversedArray()
        }
        s.mask = Mask(PolyFade(fade.vertical, stops, alphas, colors), s.mask)
    }

    /**
     * Opens a layer that is composited through [chain] over the box [x], [y], [w], [h] with corner
     * [radius], at [alpha] through [mode]. Without layers, while discarding, or with an empty chain
     * it is a plain alpha or blend layer.
     */
    override fun saveLayerEffect(
        x: Float, y: Float, w: Float, h: Float, radius: Float,
        chain: PolyEffectChain, alpha: Float, mode: Int,
    ) {
        val composite = if (layerBlendSupported(mode)) mode else 0
        if (!layered || discarding || chain.isEmpty || (alpha <= 0f && zeroSourceKeepsDst(composite))) {
            if (mode != 0) saveLayerBlend(alpha, mode) else saveLayerAlpha(alpha)
            return
        }
        save()
        // The effect box in device pixels: the bounds of its corners.
        val p = floatArrayOf(x, y, x + w, y, x + w, y + h, x, y + h)
        transformInPlace(p)
        toDevice(p)
        var l = Float.MAX_VALUE; var t = Float.MAX_VALUE; var r = -Float.MAX_VALUE; var b = -Float.MAX_VALUE
        for (i in 0 until 4) {
            l = min(l, p[i * 2]); r = max(r, p[i * 2])
            t = min(t, p[i * 2 + 1]); b = max(b, p[i * 2 + 1])
        }
        val k = scaleAvg()
        clipImpure()
        layers.add(
            Layer(
                stack.size, state.alpha * max(alpha, 0f), count, boxCount,
                EffectBox(chain, l, t, r, b, radius * k, k), mode = composite,
            ),
        )
        state.alpha = 1f
    }

    /**
     * Closes [l], the innermost layer. When its draws neither overlap nor blend and it has no effect
     * or blend of its own, its alpha goes into the draws themselves: into the pending vertices when
     * none were submitted since it began, else through [fade]. Otherwise its draws are submitted and
     * composited as one group through [layer], with the layer's blend mode, and count as one draw
     * box for the enclosing layer.
     */
    private fun endLayer(l: Layer) {
        val isolate = l.effect != null || l.overwrite || l.mode != 0 || l.blended || overlapping(l.box)
        if (!isolate && l.mark == null) {
            layers.removeAt(layers.lastIndex)
            if (l.alpha < 1f) {
                for (i in l.start until count) colors[i] = faded(colors[i], l.alpha)
            }
            return
        }
        // Submits what the layer drew, taking its mark first if it has none yet.
        flush()
        layers.removeAt(layers.lastIndex)
        val mark = l.mark ?: return
        if (!isolate && fade(mark, l.alpha)) return
        val outer = wantBlend
        wantBlend = l.mode
        applyBlend()
        val e = l.effect
        if (e != null) layer(mark, l.alpha, e.chain, e.x0, e.y0, e.x1, e.y1, e.radius, e.scale)
        else layer(mark, l.alpha)
        wantBlend = outer
        collapseBoxes(l.box, l.mode != 0)
    }

    /** [c] faded by [k]: all four channels in a premultiplied batch, only alpha otherwise. */
    private fun faded(c: Int, k: Float): Int =
        if (k >= 1f) c else if (batchPremul) scaleArgb(c, max(k, 0f)) else mulAlpha(c, max(k, 0f))

    /** Whether point ([x], [y]) lies inside or on the edge of clip [c]. */
    private fun inside(c: RClip, x: Float, y: Float): Boolean {
        val e = c.edge
        val n = e.size / 2
        for (i in 0 until n) {
            val j = if (i + 1 == n) 0 else i + 1
            // Signed distance to edge i, positive inside the oriented outline.
            val d = ((e[j * 2] - e[i * 2]) * (y - e[i * 2 + 1]) - (e[j * 2 + 1] - e[i * 2 + 1]) * (x - e[i * 2])) * c.invLen[i]
            if (d < -ALIGN_EPSILON) return false
        }
        return true
    }

    /** Half the width of [c]'s anti-aliased edge: 0.5, or 0 when it was built without anti-aliasing. */
    private fun fringe(c: RClip): Float =
        if (c.inner.isNotEmpty() && c.inner[0] == c.edge[0] && c.inner[1] == c.edge[1]) 0f else 0.5f

    /** Whether the quad being cut lies where clip [c] covers it fully, so the clip can be skipped. */
    private fun quadInside(c: RClip): Boolean {
        val s = c.safe
        // Inside one of the two safe rects the clip's edge is out of reach.
        if (s.size >= 8) {
            for (k in 0..4 step 4) {
                if (allAtLeast(qx, s[k]) && allAtMost(qx, s[k + 2]) && allAtLeast(qy, s[k + 1]) && allAtMost(qy, s[k + 3])) return true
            }
        }
        val e = c.edge
        val n = e.size / 2
        val r = fringe(c)
        for (i in 0 until n) {
            val j = if (i + 1 == n) 0 else i + 1
            val dx = e[j * 2] - e[i * 2]
            val dy = e[j * 2 + 1] - e[i * 2 + 1]
            for (k in 0..3) {
                if ((dx * (qy[k] - e[i * 2 + 1]) - dy * (qx[k] - e[i * 2])) * c.invLen[i] < r) return false
            }
        }
        return true
    }

    /**
     * Whether cutting the quad to [box] can be skipped: it overhangs every side by less than half a
     * pixel, so it covers no pixel centre outside the box.
     */
    private fun clearOutside(box: FloatArray): Boolean =
        allWithin(qx, box[0] - 0.5f + STRICT_EDGE_EPSILON, box[2] + 0.5f - STRICT_EDGE_EPSILON) &&
            allWithin(qy, box[1] - 0.5f + STRICT_EDGE_EPSILON, box[3] + 0.5f - STRICT_EDGE_EPSILON)

    /** Whether [fade] leaves the quad being cut unchanged: opaque and untinted over the quad's span. */
    private fun maskOpaque(fade: PolyFade): Boolean {
        val v = if (fade.vertical) qy else qx
        val lo = min(min(v[0], v[1]), min(v[2], v[3]))
        val hi = max(max(v[0], v[1]), max(v[2], v[3]))
        if (!fadeOpaque(fade, lo) || !fadeOpaque(fade, hi)) return false
        for (s in fade.stops) if (s > lo && s < hi && !fadeOpaque(fade, s)) return false
        return true
    }

    private fun fadeOpaque(fade: PolyFade, at: Float): Boolean =
        fadeAlpha(fade, at) >= 1f - 1f / 512f && (fadeTint(fade, at) and 0xFFFFFF) == 0xFFFFFF

    /** The stop index before [at] and the fraction towards the next one, packed as index + fraction. */
    private fun fadeSpan(stops: FloatArray, at: Float): Float {
        val n = stops.size
        if (n == 0 || at <= stops[0]) return 0f
        if (at >= stops[n - 1]) return (n - 1).toFloat()
        var i = 0
        while (i < n - 2 && at >= stops[i + 1]) i++
        val span = stops[i + 1] - stops[i]
        return i + if (span > 0f) ((at - stops[i]) / span).coerceIn(0f, 0.99999f) else 0f
    }

    /** The fade's alpha at device position [at] along its axis, linear between stops and held beyond them. */
    private fun fadeAlpha(fade: PolyFade, at: Float): Float {
        val a = fade.alphas
        if (a.isEmpty()) return 1f
        val f = fadeSpan(fade.stops, at)
        val i = f.toInt().coerceAtMost(a.size - 1)
        val t = f - i
        return if (i + 1 < a.size) a[i] + (a[i + 1] - a[i]) * t else a[i]
    }

    /** The fade's RGB tint at [at], white when it has none. */
    private fun fadeTint(fade: PolyFade, at: Float): Int {
        val c = fade.colors ?: return 0xFFFFFF
        if (c.isEmpty()) return 0xFFFFFF
        val f = fadeSpan(fade.stops, at)
        val i = f.toInt().coerceAtMost(c.size - 1)
        val t = f - i
        return (if (i + 1 < c.size) PolyGradient.lerpArgb(c[i], c[i + 1], t) else c[i]) and 0xFFFFFF
    }

    /** A cleared polygon from the pool, valid until the next quad is cut. */
    private fun poly(): Poly {
        if (polyUsed == polyPool.size) polyPool.add(Poly())
        val p = polyPool[polyUsed++]
        p.size = 0
        return p
    }

    /** The cut list that [buf] is not, emptied for the next stage. */
    private fun other(buf: ArrayList<Poly>): ArrayList<Poly> {
        val o = if (buf === clipA) clipB else clipA
        o.clear()
        return o
    }

    /**
     * Splits convex [p] where a x + b y + c equals [at]: the part at or above goes to [hi] and the
     * part at or below to [lo], either of which may be null to drop that side. Crossing points take
     * interpolated position, uv and colour.
     */
    private fun splitPoly(p: Poly, a: Float, b: Float, c: Float, at: Float, hi: Poly?, lo: Poly?) {
        val n = p.size
        for (i in 0 until n) {
            val j = if (i + 1 == n) 0 else i + 1
            val fi = a * p.x[i] + b * p.y[i] + c - at
            val fj = a * p.x[j] + b * p.y[j] + c - at
            if (fi >= 0f) hi?.addFrom(p, i)
            if (fi <= 0f) lo?.addFrom(p, i)
            if ((fi > 0f && fj < 0f) || (fi < 0f && fj > 0f)) {
                val t = fi / (fi - fj)
                val x = p.x[i] + (p.x[j] - p.x[i]) * t
                val y = p.y[i] + (p.y[j] - p.y[i]) * t
                val u = p.u[i] + (p.u[j] - p.u[i]) * t
                val v = p.v[i] + (p.v[j] - p.v[i]) * t
                val col = PolyGradient.lerpArgb(p.c[i], p.c[j], t)
                hi?.add(x, y, u, v, col)
                lo?.add(x, y, u, v, col)
            }
        }
    }

    /** Smallest and largest value of a x + b y + c over the corners of [p], into [cutRange]. */
    private fun range(p: Poly, a: Float, b: Float, c: Float) {
        var lo = Float.MAX_VALUE
        var hi = -Float.MAX_VALUE
        for (k in 0 until p.size) {
            val f = a * p.x[k] + b * p.y[k] + c
            if (f < lo) lo = f
            if (f > hi) hi = f
        }
        cutRange[0] = lo
        cutRange[1] = hi
    }

    /**
     * Cuts [p] to the box sides flagged in [crosses] (1 left, 2 right, 4 top, 8 bottom). The box is
     * whole pixels, so the cut is hard.
     */
    private fun boxCut(p: Poly, box: FloatArray, crosses: Int, out: MutableList<Poly>) {
        var cur = p
        if (crosses and 1 != 0) cur = poly().also { splitPoly(cur, 1f, 0f, 0f, box[0], it, null) }
        if (crosses and 2 != 0 && cur.size >= 3) cur = poly().also { splitPoly(cur, 1f, 0f, 0f, box[2], null, it) }
        if (crosses and 4 != 0 && cur.size >= 3) cur = poly().also { splitPoly(cur, 0f, 1f, 0f, box[1], it, null) }
        if (crosses and 8 != 0 && cur.size >= 3) cur = poly().also { splitPoly(cur, 0f, 1f, 0f, box[3], null, it) }
        if (cur.size >= 3) out.add(cur)
    }

    /**
     * Cuts [p] to the inside of convex clip [c]. Each edge drops what lies beyond its fringe and
     * splits what straddles it where full coverage starts; each corner left is then faded by its
     * coverage, the least over the edges, rising from 0 half a pixel outside the edge to full half
     * a pixel inside.
     */
    private fun cut(p: Poly, c: RClip, out: MutableList<Poly>) {
        val e = c.edge
        val n = e.size / 2
        val r = fringe(c)
        var work = cutWork
        var next = cutNext
        work.clear()
        work.add(p)
        for (i in 0 until n) {
            val j = if (i + 1 == n) 0 else i + 1
            val inv = c.invLen[i]
            val dx = e[j * 2] - e[i * 2]
            val dy = e[j * 2 + 1] - e[i * 2 + 1]
            // Signed distance to edge i: a x + b y + cc, positive inside.
            val a = -dy * inv
            val b = dx * inv
            val cc = (dy * e[i * 2] - dx * e[i * 2 + 1]) * inv
            next.clear()
            for (w in work) {
                range(w, a, b, cc)
                val lo = cutRange[0]
                val hi = cutRange[1]
                if (lo >= r) { next.add(w); continue }
                if (hi <= -r) continue
                val kept = if (lo < -r) poly().also { splitPoly(w, a, b, cc, -r, it, null) } else w
                if (kept.size < 3) continue
                if (r > 0f && hi > r) {
                    val inner = poly()
                    val band = poly()
                    splitPoly(kept, a, b, cc, r, inner, band)
                    if (inner.size >= 3) next.add(inner)
                    if (band.size >= 3) next.add(band)
                } else {
                    next.add(kept)
                }
            }
            val t = work; work = next; next = t
            if (work.isEmpty()) return
        }
        for (w in work) {
            if (r > 0f) for (k in 0 until w.size) {
                w.c[k] = faded(w.c[k], clipCoverage(c, r, w.x[k], w.y[k]))
            }
            out.add(w)
        }
        work.clear()
        next.clear()
    }

    /** Coverage of clip [c] at a point: over its edges the least of (distance + [r]) / 2[r], within 0..1. */
    private fun clipCoverage(c: RClip, r: Float, x: Float, y: Float): Float {
        val e = c.edge
        val n = e.size / 2
        var k = 1f
        for (i in 0 until n) {
            val j = if (i + 1 == n) 0 else i + 1
            val d = ((e[j * 2] - e[i * 2]) * (y - e[i * 2 + 1]) - (e[j * 2 + 1] - e[i * 2 + 1]) * (x - e[i * 2])) * c.invLen[i]
            if (d < r) k = min(k, (d + r) / (2f * r))
        }
        return k.coerceIn(0f, 1f)
    }

    /**
     * Cuts the convex hole [c] out of [p]. Parts beyond the fringe of some edge stay as they are;
     * parts inside every edge's full coverage are dropped; parts in a fringe are kept, faded by one
     * minus the hole's coverage there.
     */
    private fun cutHole(p: Poly, c: RClip, out: MutableList<Poly>) {
        val e = c.edge
        val n = e.size / 2
        if (n < 3) { out.add(p); return }
        val r = fringe(c)
        var inside = cutWork
        var insideNext = cutNext
        var band = holeBand
        var bandNext = holeBandNext
        inside.clear(); band.clear()
        inside.add(p)
        for (i in 0 until n) {
            val j = if (i + 1 == n) 0 else i + 1
            val inv = c.invLen[i]
            val dx = e[j * 2] - e[i * 2]
            val dy = e[j * 2 + 1] - e[i * 2 + 1]
            val a = -dy * inv
            val b = dx * inv
            val cc = (dy * e[i * 2] - dx * e[i * 2 + 1]) * inv
            insideNext.clear(); bandNext.clear()
            for (w in inside) {
                range(w, a, b, cc)
                val lo = cutRange[0]
                val hi = cutRange[1]
                if (lo >= r) { insideNext.add(w); continue }
                if (hi <= -r) { out.add(w); continue }
                var rest = w
                if (lo < -r) {
                    val outside = poly()
                    rest = poly()
                    splitPoly(w, a, b, cc, -r, rest, outside)
                    if (outside.size >= 3) out.add(outside)
                }
                if (rest.size < 3) continue
                when {
                    r == 0f -> insideNext.add(rest)
                    hi > r -> {
                        val deep = poly()
                        val edge = poly()
                        splitPoly(rest, a, b, cc, r, deep, edge)
                        if (deep.size >= 3) insideNext.add(deep)
                        if (edge.size >= 3) bandNext.add(edge)
                    }
                    else -> bandNext.add(rest)
                }
            }
            for (w in band) {
                range(w, a, b, cc)
                val lo = cutRange[0]
                val hi = cutRange[1]
                if (lo >= r || (lo >= -r && hi <= r)) { bandNext.add(w); continue }
                if (hi <= -r) { out.add(w); continue }
                var rest = w
                if (lo < -r) {
                    val outside = poly()
                    rest = poly()
                    splitPoly(w, a, b, cc, -r, rest, outside)
                    if (outside.size >= 3) out.add(outside)
                }
                if (rest.size < 3) continue
                if (r > 0f && hi > r) {
                    val deep = poly()
                    val edge = poly()
                    splitPoly(rest, a, b, cc, r, deep, edge)
                    if (deep.size >= 3) bandNext.add(deep)
                    if (edge.size >= 3) bandNext.add(edge)
                } else {
                    bandNext.add(rest)
                }
            }
            var t = inside; inside = insideNext; insideNext = t
            t = band; band = bandNext; bandNext = t
        }
        for (w in band) {
            for (k in 0 until w.size) w.c[k] = faded(w.c[k], 1f - clipCoverage(c, r, w.x[k], w.y[k]))
            out.add(w)
        }
        inside.clear(); insideNext.clear(); band.clear(); bandNext.clear()
    }

    /**
     * Cuts [p] to region [g]. A difference region only removes inside its box, so what lies outside
     * passes as it is. Inside, [p] is cut to every region piece it meets: hard to the piece's limit
     * lines, then faded across each soft (cover) line from 0 half a pixel outside to full half a
     * pixel inside.
     */
    private fun cutRegion(p: Poly, g: Region, out: MutableList<Poly>) {
        var src = p
        val box = g.box
        if (box != null) {
            val keep = poly()
            val pass = poly()
            splitPoly(src, 1f, 0f, 0f, box[0], keep, pass)
            if (pass.size >= 3) out.add(pass)
            if (keep.size < 3) return
            src = keep
            val keep2 = poly(); val pass2 = poly()
            splitPoly(src, 1f, 0f, 0f, box[2], pass2, keep2)
            if (pass2.size >= 3) out.add(pass2)
            if (keep2.size < 3) return
            src = keep2
            val keep3 = poly(); val pass3 = poly()
            splitPoly(src, 0f, 1f, 0f, box[1], keep3, pass3)
            if (pass3.size >= 3) out.add(pass3)
            if (keep3.size < 3) return
            src = keep3
            val keep4 = poly(); val pass4 = poly()
            splitPoly(src, 0f, 1f, 0f, box[3], pass4, keep4)
            if (pass4.size >= 3) out.add(pass4)
            if (keep4.size < 3) return
            src = keep4
        }
        var pl = Float.MAX_VALUE; var pt = Float.MAX_VALUE; var pr = -Float.MAX_VALUE; var pb = -Float.MAX_VALUE
        for (k in 0 until src.size) {
            pl = min(pl, src.x[k]); pr = max(pr, src.x[k])
            pt = min(pt, src.y[k]); pb = max(pb, src.y[k])
        }
        val b = g.bounds
        if (pr <= b[0] || pl >= b[2] || pb <= b[1] || pt >= b[3]) return
        val pieces = g.pieces
        val bottoms = g.bottoms
        // Pieces are sorted by top and bottoms holds the running largest bottom, so every piece
        // before the first bottom below the polygon's top ends above it.
        var lo = 0
        var hi = pieces.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (bottoms[mid] <= pt) lo = mid + 1 else hi = mid
        }
        for (i in lo until pieces.size) {
            val pc = pieces[i]
            if (pc.t >= pb) break
            if (pc.b <= pt || pc.l >= pr || pc.r <= pl) continue
            var cur: Poly? = src
            for (line in pc.outer) {
                val c = cur ?: break
                val dx = line[2] - line[0]
                val dy = line[3] - line[1]
                // Inside is the left of each limit line: a x + b y + cc >= 0.
                val a = -dy
                val bb = dx
                val cc = dy * line[0] - dx * line[1]
                range(c, a, bb, cc)
                if (cutRange[0] >= 0f) continue
                if (cutRange[1] <= 0f) { cur = null; break }
                cur = poly().also { splitPoly(c, a, bb, cc, 0f, it, null) }.takeIf { it.size >= 3 }
            }
            val piece = cur ?: continue
            var work = cutWork
            var next = cutNext
            work.clear()
            // A copy, so fading its corners leaves the source for the next piece untouched.
            work.add(if (piece === src) poly().also { for (k in 0 until src.size) it.addFrom(src, k) } else piece)
            val cover = pc.cover
            for (ci in cover.indices) {
                val line = cover[ci]
                val inv = pc.invLen[ci]
                val dx = line[2] - line[0]
                val dy = line[3] - line[1]
                val a = -dy * inv
                val bb = dx * inv
                val cc = (dy * line[0] - dx * line[1]) * inv
                next.clear()
                for (w in work) {
                    range(w, a, bb, cc)
                    val wlo = cutRange[0]
                    val whi = cutRange[1]
                    if (wlo >= 0.5f) { next.add(w); continue }
                    if (whi <= -0.5f) continue
                    val kept = if (wlo < -0.5f) poly().also { splitPoly(w, a, bb, cc, -0.5f, it, null) } else w
                    if (kept.size < 3) continue
                    if (whi > 0.5f) {
                        val inner = poly()
                        val band = poly()
                        splitPoly(kept, a, bb, cc, 0.5f, inner, band)
                        if (inner.size >= 3) next.add(inner)
                        if (band.size >= 3) next.add(band)
                    } else {
                        next.add(kept)
                    }
                }
                val t = work; work = next; next = t
                if (work.isEmpty()) break
            }
            for (w in work) {
                if (cover.isNotEmpty()) for (k in 0 until w.size) {
                    var cov = 1f
                    for (ci in cover.indices) {
                        val d = edgeSide(cover[ci], 0, w.x[k], w.y[k]) * pc.invLen[ci]
                        if (d < 0.5f) cov = min(cov, d + 0.5f)
                    }
                    w.c[k] = faded(w.c[k], cov.coerceIn(0f, 1f))
                }
                out.add(w)
            }
            work.clear()
            next.clear()
        }
    }

    /**
     * Masks [p] with [fade]: split at every stop it spans, so the fade is linear on each part, then
     * every corner takes the fade's alpha and tint at its position along the fade's axis.
     */
    private fun faded(p: Poly, fade: PolyFade, out: MutableList<Poly>) {
        val vertical = fade.vertical
        val a = if (vertical) 0f else 1f
        val b = if (vertical) 1f else 0f
        var work = cutWork
        var next = cutNext
        work.clear()
        work.add(p)
        for (stop in fade.stops) {
            next.clear()
            for (w in work) {
                range(w, a, b, 0f)
                if (cutRange[1] <= stop || cutRange[0] >= stop) { next.add(w); continue }
                val hi = poly()
                val lo = poly()
                splitPoly(w, a, b, 0f, stop, hi, lo)
                if (hi.size >= 3) next.add(hi)
                if (lo.size >= 3) next.add(lo)
            }
            val t = work; work = next; next = t
        }
        for (w in work) {
            for (k in 0 until w.size) {
                val at = if (vertical) w.y[k] else w.x[k]
                val tint = fadeTint(fade, at)
                var c = faded(w.c[k], fadeAlpha(fade, at))
                if (tint != 0xFFFFFF) {
                    // The tint multiplies the colour channels and leaves alpha alone.
                    val r = ((c shr 16) and 0xFF) * ((tint shr 16) and 0xFF) / 255
                    val gg = ((c shr 8) and 0xFF) * ((tint shr 8) and 0xFF) / 255
                    val bl = (c and 0xFF) * (tint and 0xFF) / 255
                    c = (c and 0xFF000000.toInt()) or (r shl 16) or (gg shl 8) or bl
                }
                w.c[k] = c
            }
            out.add(w)
        }
        work.clear()
        next.clear()
    }

    /** Whether every corner of [p] leaves the target as it is, so it need not be emitted. */
    private fun clear(p: Poly): Boolean {
        for (k in 0 until p.size) if (!invisible(p.c[k])) return false
        return true
    }

    /** Appends one vertex, in device pixels, to the pending batch and grows the batch bounds. */
    private fun put(x: Float, y: Float, u: Float, v: Float, c: Int) {
        if (count == colors.size) {
            verts = verts.copyOf(verts.size * 2)
            colors = colors.copyOf(colors.size * 2)
        }
        val o = count * 4
        verts[o] = x
        verts[o + 1] = y
        verts[o + 2] = u
        verts[o + 3] = v
        colors[count++] = c
        if (x < minX) minX = x
        if (y < minY) minY = y
        if (x > maxX) maxX = x
        if (y > maxY) maxY = y
    }

    /** Emits the quad in [qx]..[qc] as it is and grows the draw box over it. */
    private fun emitQuad() {
        for (k in 0..3) put(qx[k], qy[k], qu[k], qv[k], qc[k])
        touch(
            min(min(qx[0], qx[1]), min(qx[2], qx[3])), min(min(qy[0], qy[1]), min(qy[2], qy[3])),
            max(max(qx[0], qx[1]), max(qx[2], qx[3])), max(max(qy[0], qy[1]), max(qy[2], qy[3])),
        )
    }

    /**
     * Emits convex [p] as a fan from its first corner: quads 0, i, i + 1, i + 2, and a last triangle
     * as a quad whose fourth corner repeats the third.
     */
    private fun emitFan(p: Poly) {
        val n = p.size
        if (n < 3) return
        var l = Float.MAX_VALUE; var t = Float.MAX_VALUE; var r = -Float.MAX_VALUE; var b = -Float.MAX_VALUE
        for (k in 0 until n) {
            l = min(l, p.x[k]); r = max(r, p.x[k])
            t = min(t, p.y[k]); b = max(b, p.y[k])
        }
        var i = 1
        while (i + 1 < n) {
            // The last step of an odd count is a triangle, its fourth corner repeating the third.
            val d = if (i + 2 < n) i + 2 else i + 1
            put(p.x[0], p.y[0], p.u[0], p.v[0], p.c[0])
            put(p.x[i], p.y[i], p.u[i], p.v[i], p.c[i])
            put(p.x[i + 1], p.y[i + 1], p.u[i + 1], p.v[i + 1], p.c[i + 1])
            put(p.x[d], p.y[d], p.u[d], p.v[d], p.c[d])
            i += 2
        }
        touch(l, t, r, b)
    }

    private class ClipLog(val entry: FloatArray) {
        val inner = IdentityHashMap<FloatArray, FloatArray>()
        val keys = ArrayList<BatchKey>()
        var quads = FloatArray(256)
        var colors = IntArray(64)
        var ctxs = arrayOfNulls<ClipCtx>(16)
        var quadCount = 0
        var events = IntArray(64)
        var size = 0
        var last: ClipCtx? = null

        fun event(e: Int) {
            if (size == events.size) events = events.copyOf(size * 2)
            events[size++] = e
        }

        /** Starts a batch, reusing the last key when texture and sampling are unchanged; keys are logged as -4 - index. */
        fun begin(texture: Any, premultiplied: Boolean, nearest: Boolean) {
            val k = keys.lastOrNull()
            if (k == null || k.texture !== texture || k.premultiplied != premultiplied || k.nearest != nearest) {
                keys.add(BatchKey(texture, premultiplied, nearest))
            }
            event(CLIP_BEGIN - keys.lastIndex)
        }
    }

    internal class PathKey {
        var path: PolyPath? = null
        var sx = 0f
        var sy = 0f
        var aa = true
        var hash = 0
        fun set(p: PolyPath?, sx: Float, sy: Float, aa: Boolean = true) {
            this.path = p
            this.sx = sx
            this.sy = sy
            this.aa = aa
            // Content hash; collisions are disambiguated by equals.
            this.hash = if (p == null) 0 else p.contentHash().let { (it * 31 + sx.toRawBits()) * 31 + sy.toRawBits() } * 2 +
                if (aa) 1 else 0
        }

        override fun hashCode() = hash
        override fun equals(other: Any?): Boolean {
            // Raw bits are compared so that NaN matches itself and 0f differs from -0f, in line
            // with the hash.
            if (other !is PathKey || other.hash != hash || other.aa != aa ||
                other.sx.toRawBits() != sx.toRawBits() ||
                other.sy.toRawBits() != sy.toRawBits()) return false
            // A key with a null path never equals anything, not even another null-path key, so
            // such keys never hit in a map.
            return path?.contentEquals(other.path ?: return false) == true
        }
    }

    internal class PathMesh(val xy: FloatArray, val solid: BooleanArray, val convex: Boolean) {
        var l = 0f
        var t = 0f
        var r = 0f
        var b = 0f

        init {
            // With empty xy the bounds stay inverted, l > r and t > b.
            l = Float.MAX_VALUE; t = Float.MAX_VALUE
            r = -Float.MAX_VALUE; b = -Float.MAX_VALUE
            for (i in 0 until xy.size / 2) {
                l = min(l, xy[i * 2]); r = max(r, xy[i * 2])
                t = min(t, xy[i * 2 + 1]); b = max(b, xy[i * 2 + 1])
            }
        }
    }

    private class Layer(
        val depth: Int, val alpha: Float, var start: Int,
        val box: Int, val effect: EffectBox? = null,
        val overwrite: Boolean = false, val mode: Int = 0,
        val resume: Int = -1,
    ) {
        var mark: Any? = null
        var blended: Boolean = false
    }

    private class EffectBox(
        val chain: PolyEffectChain,
        val x0: Float, val y0: Float, val x1: Float, val y1: Float,
        val radius: Float, val scale: Float,
    )

    private class Poly {
        var x = FloatArray(8)
        var y = FloatArray(8)
        var u = FloatArray(8)
        var v = FloatArray(8)
        var c = IntArray(8)
        var size = 0

        fun add(px: Float, py: Float, pu: Float, pv: Float, pc: Int) {
            // Capacity doubles from 8 when full; all five arrays grow together to keep indices
            // aligned.
            if (size == c.size) {
                val n = size * 2
                x = x.copyOf(n)
                y = y.copyOf(n)
                u = u.copyOf(n)
                v = v.copyOf(n)
                c = c.copyOf(n)
            }
            x[size] = px
            y[size] = py
            u[size] = pu
            v[size] = pv
            c[size] = pc
            size++
        }

        fun addFrom(p: Poly, i: Int) {
            add(p.x[i], p.y[i], p.u[i], p.v[i], p.c[i])
        }
    }

    public class RClip(
        val edge: FloatArray,
        val inner: FloatArray,
        val outer: FloatArray,
        val parent: RClip?,
        val safe: FloatArray,
        val box: FloatArray,
        val rrect: Boolean = true,
    ) {
        // reciprocal length of each edge of the closed polygon
        val invLen = FloatArray(edge.size / 2) {
            val ex = edge[((it + 1) % (edge.size / 2)) * 2] - edge[it * 2]
            val ey = edge[((it + 1) % (edge.size / 2)) * 2 + 1] - edge[it * 2 + 1]
            // Zero-length edges are clamped to 1e-4 so their reciprocal is 1e4 rather than
            // infinity.
            1f / length(ex, ey).coerceAtLeast(1e-4f)
        }
    }

    @StabilityInferred(parameters = 0)
    public class RegionPiece(
        public val cover: Array<FloatArray>,
        public val invLen: FloatArray,
        public val inner: Array<FloatArray>,
        public val outer: Array<FloatArray>,
        public val l: Float,
        public val t: Float,
        public val r: Float,
        public val b: Float,
    )

    @StabilityInferred(parameters = 0)
    public class Region(
        public val pieces: Array<RegionPiece>,
        public val box: FloatArray?,
        public val bounds: FloatArray,
        public val bottoms: FloatArray,
        public val src: FloatArray,
        public val sizes: IntArray,
        public val evenOdd: Boolean,
        public val parent: Region?,
    )

    // edges stored top to bottom with their original winding direction
    internal class RegionEdges(size: Int) {
        val ax = FloatArray(size)
        val ay = FloatArray(size)
        val bx = FloatArray(size)
        val by = FloatArray(size)
        val dir = IntArray(size)
        val path = BooleanArray(size)
        var count = 0
        fun add(x0: Float, y0: Float, x1: Float, y1: Float, onPath: Boolean) {
            // Horizontal edges are dropped because they add nothing to a scanline and would make
            // xAt divide by zero.
            if (y0 == y1) return
            val e = count++
            if (y0 < y1) {
                ax[e] = x0; ay[e] = y0; bx[e] = x1; by[e] = y1; dir[e] = 1
            } else {
                ax[e] = x1; ay[e] = y1; bx[e] = x0; by[e] = y0; dir[e] = -1
            }
            path[e] = onPath
        }
        /**
         * A y outside the edge's span clamps to the nearer endpoint's x instead of extrapolating.
         */
        fun xAt(e: Int, y: Float): Float = when {
            y <= ay[e] -> ax[e]
            y >= by[e] -> bx[e]
            else -> ax[e] + (bx[e] - ax[e]) * ((y - ay[e]) / (by[e] - ay[e]))
        }
        // y where two path edges cross strictly inside both; parallel edges and non-path edges give NaN
        fun crossing(i: Int, j: Int): Float {
            if (!path[i] || !path[j]) return Float.NaN
            // Edges whose y spans do not overlap, or only meet at an end, cannot cross strictly
            // inside both.
            if (by[i] <= ay[j] || by[j] <= ay[i]) return Float.NaN
            if (max(ax[i], bx[i]) < min(ax[j], bx[j]) ||
                max(ax[j], bx[j]) < min(ax[i], bx[i])
            ) return Float.NaN
            val rx = (bx[i] - ax[i]).toDouble(); val ry = (by[i] - ay[i]).toDouble()
            val sx = (bx[j] - ax[j]).toDouble(); val sy = (by[j] - ay[j]).toDouble()
            val den = rx * sy - ry * sx
            // Near-parallel edges would divide by almost zero. The maths runs in Double so long
            // edges keep precision here.
            if (abs(den) < 1e-12) return Float.NaN
            val qx = (ax[j] - ax[i]).toDouble(); val qy = (ay[j] - ay[i]).toDouble()
            val t = (qx * sy - qy * sx) / den
            val u = (qx * ry - qy * rx) / den
            // The bounds are exclusive, so edges that only touch at an endpoint, such as
            // neighbours sharing a vertex, report no crossing. For example, (0,0)-(2,2) and
            // (2,0)-(0,2) give den 8, t 0.5 and u 0.5, so they cross at y 1.
            if (t <= 0.0 || t >= 1.0 || u <= 0.0 || u >= 1.0) return Float.NaN
            return (ay[i] + t * ry).toFloat()
        }
    }

    // cache key comparing path content, transform and the difference flag
    internal class RegionKey(val path: PolyPath, val transform: FloatArray, val difference: Boolean) {
        /**
         * The hash is computed once, so path and transform must not change while the key is in
         * use.
         */
        private val hash = ((path.contentHash() * 31 + transform.contentHashCode()) * 31 + difference.hashCode())
        override fun hashCode(): Int = hash
        override fun equals(other: Any?): Boolean = other is RegionKey && other.hash == hash &&
            other.difference == difference && other.transform.contentEquals(transform) && other.path.contentEquals(path)
    }

    protected class State(
        @JvmField internal var sx: Float,
        @JvmField internal var sy: Float,
        @JvmField internal var tx: Float,
        @JvmField internal var ty: Float,
        @JvmField internal var alpha: Float,
        @JvmField internal var clip: FloatArray?,
        @JvmField internal var rclip: RClip?,
        @JvmField internal var mask: Mask? = null,
        @JvmField internal var glyphScale: Float = 1f,
        @JvmField internal var rot: FloatArray? = null,
        @JvmField internal var hole: RClip? = null,
    ) {
        @JvmField internal var proj: FloatArray? = null
        @JvmField internal var region: Region? = null
        @JvmField internal var pooled: Boolean = false

        /**
         * proj and region are not constructor arguments, so they are copied afterwards. The pooled
         * flag is not copied.
         */
        fun copy(): State = State(sx, sy, tx, ty, alpha, clip, rclip, mask, glyphScale, rot, hole).also {
            it.proj = proj
            it.region = region
        }

        internal fun setFrom(o: State): State {
            sx = o.sx; sy = o.sy; tx = o.tx; ty = o.ty; alpha = o.alpha
            clip = o.clip; rclip = o.rclip; mask = o.mask
            glyphScale = o.glyphScale; rot = o.rot; hole = o.hole
            proj = o.proj; region = o.region
            return this
        }

        internal fun release() {
            // Only references are cleared. The scale, translation, alpha and glyph scale keep
            // their values.
            clip = null; rclip = null; mask = null; rot = null; hole = null; proj = null; region = null
        }
    }

    internal class RRectKey {
        var sx = 0f; var sy = 0f; var w = 0f; var h = 0f; var radius = 0f; var aa = true; var hash = 0
        /**
         * The hash is only refreshed here, so fields must change through set, never directly.
         */
        fun set(x: Float, y: Float, ww: Float, hh: Float, r: Float, a: Boolean) {
            sx = x; sy = y; w = ww; h = hh; radius = r; aa = a
            // Raw bits make -0f and 0f distinct keys and let NaN equal NaN. The aa flag is the
            // lowest bit.
            hash = (((((x.toRawBits() * 31 + y.toRawBits()) * 31 + ww.toRawBits()) * 31 + hh.toRawBits()) * 31 + r.toRawBits()) * 2 + if (a) 1 else 0)
        }
        override fun hashCode(): Int = hash
        override fun equals(other: Any?): Boolean =
            other is RRectKey && other.hash == hash && other.aa == aa && other.sx.toRawBits() == sx.toRawBits() &&
                other.sy.toRawBits() == sy.toRawBits() && other.w.toRawBits() == w.toRawBits() &&
                other.h.toRawBits() == h.toRawBits() && other.radius.toRawBits() == radius.toRawBits()
    }

    internal class RRectShape(val base: RClip, val baseX: Float, val baseY: Float) {
        var last = base
        var lastX = baseX
        var lastY = baseY
    }

    private class Spans {
        var xs = FloatArray(64)
        var sides = IntArray(32)
        var count = 0
        fun add(slabStart: Int, left: Int, right: Int, tl: Float, tr: Float, bl: Float, br: Float) {
            val last = count - 1
            // a span continuing the previous one in the same slab just extends it
            if (last >= slabStart && abs(xs[last * 4 + 1] - tl) < 1e-4f && abs(xs[last * 4 + 3] - bl) < 1e-4f) {
                xs[last * 4 + 1] = tr; xs[last * 4 + 3] = br; sides[last * 2 + 1] = right; return
            }
            // xs holds four floats per span and sides two ints, so both arrays fill up together
            // and grow together.
            if (count * 4 == xs.size) {
                xs = xs.copyOf(xs.size * 2)
                sides = sides.copyOf(sides.size * 2)
            }
            xs[count * 4] = tl; xs[count * 4 + 1] = tr; xs[count * 4 + 2] = bl; xs[count * 4 + 3] = br
            sides[count * 2] = left; sides[count * 2 + 1] = right
            count++
        }
    }
}
