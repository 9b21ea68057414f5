package org.melmevik.compose.render

import org.melmevik.compose.mc.McGlyph
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.min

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
    private val pathMeshes = object : LinkedHashMap<PathKey, FloatArray>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<PathKey, FloatArray>?): Boolean =
            size > MAX_PATH_MESHES
    }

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

    private var mcSource: ((Int) -> McGlyph)? = null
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
    private val rrectShapes = object : LinkedHashMap<RRectKey, FloatArray>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<RRectKey, FloatArray>?): Boolean =
            size > MAX_RRECT_SHAPES
    }
    /**
     * LRU cache of regions capped at MAX_REGIONS (16).
     */
    private val regions = object : LinkedHashMap<Any, FloatArray>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Any, FloatArray>?): Boolean =
            size > MAX_REGIONS
    }

    private val boxTmp = FloatArray(6)
    private val quadTmp = FloatArray(8)
    private val boundsTmp = FloatArray(4)
    private val rrectBuffers = arrayOfNulls<FloatArray>(34)
    private val uvTmp = FloatArray(2)

    private var whiteUvs = FloatArray(64).also { it.fill(EDGE_EPSILON) }

    private val floatScratch = arrayOfNulls<FloatArray>(8)
    private val intScratch = arrayOfNulls<IntArray>(7)

    // Corners of the quad being emitted: position, texture coordinate and colour.
    private val qx = FloatArray(4)
    private val qy = FloatArray(4)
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
        private val ramps: Map<Pair<List<PolyColor>, List<Float>>, PolyBitmap> = lru(64)
        /**
         * Entries are kept in access order, and boxBytes tracks their size against BOX_BYTES.
         */
        private val boxRasters = LinkedHashMap<BoxKey, PolyBitmap>(16, 0.75f, true)
        private var boxBytes = 0L
        private val masks: Map<Long, ShadowMask> = lru(32)
        private val mcOutlines = arrayOf<Map<String, FloatArray>>(lru(256), lru(256))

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

        private val mcRasters = HashMap<Pair<PolyGlyphPage.Face, Int>, PolyGlyphPage.Raster>()
        /**
         * One map per index. Keys are held weakly, so an entry goes once its key is collected.
         */
        private val mcInks = Array(2) { WeakHashMap<Any, McInk>() }

        private const val MC_GRID = 2
        private const val MC_RUN_MASK = 2097151
        private const val MIN_BOX_SIDE = 16
        private const val MAX_BOX_SIDE = 512
        private const val BOX_BYTES = 8388608L
        private const val MAX_MASK_SIGMA = 6.0f
        private const val HOLE_STEPS = 5
    }
}
