package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.pipeline.BlendFunction
import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.platform.DestFactor
import com.mojang.blaze3d.platform.SourceFactor
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.textures.FilterMode
import com.mojang.blaze3d.textures.GpuTextureView
import java.util.IdentityHashMap
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt
import net.minecraft.class_11231
import net.minecraft.class_11244
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4588
import net.minecraft.class_8030
import org.joml.Matrix3x2f
import org.melmevik.compose.minecraft.mc.McItemGlint
import org.melmevik.compose.minecraft.mixin.render.RenderPipelinesAccessor
import org.melmevik.compose.minecraft.render.ColorMath
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCounter

/**
 * Enchantment glint for item quads drawn through the GUI render state.
 *
 * [Op] precomputes the packed UVs, glint cell coordinates and coverage of every vertex, so that
 * [Op.build] only applies the pose and the current glint matrix per vertex.
 *
 * [usable] turns false when the glint texture fails to resolve; no glint is drawn while it is false.
 */
object ItemGlint {
    private val TEXTURE = class_2960.method_60656("textures/misc/enchanted_glint_item.png")

    /** An [atlas] split into [cells] glint cells per axis. */
    class Key(val atlas: GpuTextureView, val cells: Int)

    /** False once the glint texture failed to resolve. */
    @Volatile
    var usable = false
        private set

    /** Keys by atlas identity. */
    private val keys = IdentityHashMap<GpuTextureView, Key>()

    private const val MAX_KEYS = 32

    /**
     * The glint [Key] for [atlas] cut into [cells] cells per axis; replaced when the cell count
     * changes. Keys of closed atlases are dropped once [MAX_KEYS] keys are held.
     */
    fun key(atlas: GpuTextureView, cells: Int): Key {
        // A held key is reused only when its cell count matches; otherwise a new key replaces it
        // below.
        keys[atlas]?.let { if (it.cells == cells) return it }
        // Eviction removes only keys whose atlas is closed, so while every held atlas stays open
        // the map keeps growing past MAX_KEYS.
        if (keys.size >= MAX_KEYS) keys.entries.removeIf { it.key.isClosed }
        val key = Key(atlas, cells)
        keys[atlas] = key
        return key
    }

    /** The GUI textured pipeline with the legacy item glint shader and additive blending. */
    val pipeline: RenderPipeline = RenderPipeline.builder(
        RenderPipelinesAccessor.`polycompose$getGuiTexturedSnippet`(),
    )
        .withLocation(class_2960.method_60655("polycompose", "pipeline/item_glint"))
        .withVertexShader(class_2960.method_60655("polycompose", "core/item_glint_legacy"))
        .withFragmentShader(class_2960.method_60655("polycompose", "core/item_glint_legacy"))
        .withSampler("Sampler1")
        // colour is added onto the target, destination alpha is kept
        .withBlend(BlendFunction(SourceFactor.ONE, DestFactor.ONE, SourceFactor.ZERO, DestFactor.ONE))
        .build()

    /**
     * Nothing but this init sets the flag true, so a failed lookup disables the glint for good.
     */
    init {
        usable = true
    }

    /** The glint texture's view, or null (clearing [usable]) when it can't be resolved. */
    private fun glintView(): GpuTextureView? = try {
        class_310.method_1551().method_1531().method_4619(TEXTURE).method_71659()
    } catch (_: RuntimeException) {
        // Only runtime failures clear the flag; other throwables propagate.
        usable = false
        null
    }

    /** Packs [u], [v] (clamped to 0..1) as 16-bit fixed-point values into one int. */
    private fun pack(u: Float, v: Float): Int {
        // For example, u = 0.5 gives 32767.5, which rounds to 32768 (0x8000); with v = 0 the
        // packed int is 0x00800000.
        val pu = (u.coerceIn(0f, 1f) * 0xFFFF).roundToInt()
        val pv = (v.coerceIn(0f, 1f) * 0xFFFF).roundToInt()
        // bytes from high to low: v low, u high, u low, v high
        return ((pv and 0xFF) shl 24) or ((pu ushr 8) shl 16) or ((pu and 0xFF) shl 8) or (pv ushr 8)
    }

    /**
     * A single glint draw: [verts] under [pose] with per-vertex [colors], covering [bounds].
     * Coverage (`sqrt(alpha)` per vertex) scales the glint strength written with each vertex.
     */
    class Op(
        private val key: Key,
        private val pose: Matrix3x2f,
        // stride 4 per vertex: x, y, u, v
        private val verts: FloatArray,
        private val colors: IntArray,
        val bounds: class_8030,
    ) : (class_332) -> Unit {
        /**
         * Each vertex reads four floats from verts, so verts must hold at least colors.size * 4
         * values.
         */
        private val packed = IntArray(colors.size) { pack(verts[it * 4 + 2], verts[it * 4 + 3]) }

        // glint cell coordinates per vertex; v is flipped unless targets are top-down
        private val cells = FloatArray(colors.size * 2).also { out ->
            val cells = key.cells.toFloat()
            for (i in colors.indices) {
                val v = verts[i * 4 + 3]
                out[i * 2] = verts[i * 4 + 2] * cells
                out[i * 2 + 1] = (if (topDownTargets) v else 1f - v) * cells
            }
        }
        /**
         * Alpha 64 gives sqrt(64 / 255), about 0.50; alpha 0 gives 0, so that vertex carries no
         * glint.
         */
        private val coverage = FloatArray(colors.size) { sqrt((colors[it] ushr 24) / 255f) }

        // last faded copy, reused while the alpha stays the same
        private var fadedOp: Op? = null
        /**
         * NaN never equals any alpha, so the first faded call always builds a copy.
         */
        private var fadedAlpha = Float.NaN

        val atlas: GpuTextureView get() = key.atlas
        val closed: Boolean get() = key.atlas.isClosed

        fun faded(alpha: Float): Op {
            // Only the most recent alpha is cached, and the copy has its own empty cache.
            fadedOp?.let { if (fadedAlpha == alpha) return it }
            val faded = Op(
                key, pose, verts,
                IntArray(colors.size) { ColorMath.fadeColor(colors[it], alpha, true) },
                bounds,
            )
            fadedOp = faded
            fadedAlpha = alpha
            return faded
        }

        /**
         * The translation is multiplied before the pose, so the shift applies after posing,
         * matching the shifted bounds. The bounds' extents are kept.
         */
        fun shifted(dx: Int, dy: Int): Op =
            // fold the shift into the pose (cells stay valid)
            Op(
                key, Matrix3x2f().translation(-dx.toFloat(), -dy.toFloat()).mul(pose), verts, colors,
                class_8030(bounds.method_49620() - dx, bounds.method_49618() - dy, bounds.comp_1196(), bounds.comp_1197()),
            )

        /** Translated by ([gx], [gy]); the bounds are widened to whole pixels. */
        fun moved(gx: Float, gy: Float): Op {
            // With a left edge of 10, a right edge of 20 and gx = 0.4, x becomes 10 and the edge
            // 21, giving width 11, so the bounds still cover the fractional offset.
            val x = floor(bounds.method_49620() + gx).toInt()
            val y = floor(bounds.method_49618() + gy).toInt()
            val edge = ceil(bounds.method_49621() + gx).toInt()
            val bottom = ceil(bounds.method_49619() + gy).toInt()
            return Op(
                key, Matrix3x2f().translation(gx, gy).mul(pose), verts, colors,
                class_8030(x, y, edge - x, bottom - y),
            )
        }

        /** Submits this op as a GUI element. */
        override fun invoke(g: class_332) {
            // Closed atlases and an unusable glint skip the submit entirely.
            if (closed || !usable) return
            val glint = glintView() ?: return
            // The texture setup is cached per Op and rebuilt whenever the glint view is a
            // different instance. Copies from faded, shifted and moved start without it.
            val textures = setup?.takeIf { setupGlint === glint } ?: class_11231.method_70901(
                key.atlas,
                RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR),
                glint,
                RenderSystem.getSamplerCache().method_75297(FilterMode.LINEAR),
            ).also { setup = it; setupGlint = glint }
            // The first six values fill the glint matrix of the Element and the seventh its
            // strength.
            val m = McItemGlint.update()
            if (FrameProfiler.enabled) {
                FrameProfiler.count(ProfileCounter.Batches, 1L)
                FrameProfiler.count(ProfileCounter.Vertices, colors.size.toLong())
            }
            g.field_59826.method_70919(
                Element(this, textures, m[0], m[1], m[2], m[3], m[4], m[5], m[6]),
            )
        }

        /** Writes the posed vertices with glint UVs from the matrix in [e]. */
        fun build(consumer: class_4588, e: Element) {
            // The third value of each vertex is the frame strength times that vertex's coverage.
            val p = pose
            val m00 = p.m00()
            val m01 = p.m01()
            val m10 = p.m10()
            val m11 = p.m11()
            val m20 = p.m20()
            val m21 = p.m21()
            for (i in colors.indices) {
                val x = verts[i * 4]; val y = verts[i * 4 + 1]
                val cx = cells[i * 2]; val cy = cells[i * 2 + 1]
                consumer
                    .method_22912(m00 * x + m10 * y + m20, m01 * x + m11 * y + m21, e.strength * coverage[i])
                    .method_22913(e.a00 * cx + e.a01 * cy + e.b0, e.a10 * cx + e.a11 * cy + e.b1)
                    .method_39415(packed[i])
            }
        }

        /**
         * Per-Op cache, read and written only by invoke.
         */
        private var setup: class_11231? = null
        private var setupGlint: GpuTextureView? = null
    }

    /** The GUI element of one [Op], carrying the glint matrix and strength of the current frame. */
    class Element(
        private val op: Op,
        private val textures: class_11231,
        val a00: Float, val a01: Float, val a10: Float, val a11: Float, val b0: Float, val b1: Float,
        val strength: Float,
    ) : class_11244 {
        override fun method_70917(consumer: class_4588) = op.build(consumer, this)
        override fun comp_4055(): RenderPipeline = pipeline
        override fun comp_4056(): class_11231 = textures
        override fun comp_4069(): class_8030? = null
        override fun comp_4274(): class_8030 = op.bounds
    }
}
