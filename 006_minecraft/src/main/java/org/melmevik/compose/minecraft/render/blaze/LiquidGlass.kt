package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.pipeline.RenderPipeline
import java.lang.reflect.Method
import java.util.IdentityHashMap
import net.minecraft.class_11244
import net.minecraft.class_276
import net.minecraft.class_2960
import org.melmevik.compose.minecraft.mixin.render.RenderPipelinesAccessor
import org.melmevik.compose.minecraft.render.GuiTargetRedirect

/**
 * Collects the [BackdropSpec]s carried by submitted [BlazeRenderer.Mesh] elements, ties them to the
 * recorded draws that use the liquid glass [pipeline], and splits draw ranges so that each backdrop
 * is executed on the target right after the draws before it.
 */
internal object LiquidGlass {

    /**
     * Gui-textured pipeline with the liquid glass fragment shader.
     */
    val pipeline: RenderPipeline = RenderPipeline.builder(RenderPipelinesAccessor.`polycompose$getGuiTexturedSnippet`())
        .withLocation(class_2960.method_60655("polycompose", "pipeline/liquid_glass"))
        .withFragmentShader(class_2960.method_60655("polycompose", "core/liquid_glass_legacy"))
        .build()

    /** Backdrops keyed by recorded draw, compared by identity. */
    private val specs = IdentityHashMap<Any, ArrayList<BackdropSpec>>()

    /** Set by submit, reset in endFrame. Elements are only tracked while set. */
    private var submitted = false

    /** Backdrops by element index, moved to [specs] and cleared once the draws are recorded. */
    private val byIndex = HashMap<Int, ArrayList<BackdropSpec>>()

    /** Accessor of the draw record's pipeline component, cached per draw class. */
    private var drawClass: Class<*>? = null
    private var drawPipeline: Method? = null

    fun submit() { submitted = true }

    @JvmStatic
    fun added(index: Int, element: class_11244) {
        // Elements added before submit are ignored.
        if (!submitted) return

        val spec = (element as? BlazeRenderer.Mesh)?.backdrop ?: return
        byIndex.getOrPut(index) { ArrayList(1) }.add(spec)
    }

    private fun pipelineOf(draw: Any): Any? {
        val cls = draw.javaClass

        // Only the last class is cached, so alternating draw classes resolve the accessor again
        // each time.
        if (cls != drawClass) {
            drawClass = cls

            // A failed lookup, or a record with no RenderPipeline component, caches null, so every
            // draw of that class reads as null.
            drawPipeline = runCatching {
                cls.recordComponents?.firstOrNull { it.type == RenderPipeline::class.java }?.accessor?.apply { isAccessible = true }
            }.getOrNull()
        }

        return drawPipeline?.invoke(draw)
    }

    @JvmStatic
    fun recorded(draws: List<*>) {
        if (byIndex.isEmpty()) return

        for ((i, list) in byIndex) {
            val draw = draws.getOrNull(i) ?: continue
            val p = pipelineOf(draw)
            // A draw whose pipeline can't be read keeps its backdrops; only a draw with another
            // known pipeline drops them.
            if (p != null && p !== pipeline) continue

            specs.getOrPut(draw) { ArrayList(list.size) }.addAll(list)
        }

        // Indices only match the draw list they were recorded against, so they are never carried
        // over.
        byIndex.clear()
    }

    @JvmStatic
    fun has(draws: List<*>, start: Int, end: Int): Boolean {
        if (specs.isEmpty()) return false
        for (i in start until end) if (draws[i] in specs) return true
        return false
    }

    @JvmStatic
    fun split(draws: List<*>, start: Int, end: Int, target: class_276, range: Range) {
        var from = start

        for (i in start until end) {
            val list = specs[draws[i]] ?: continue
            // Draws before i are flushed first so the backdrops run after them, and the next range
            // starts after i.
            if (i > from) range.draw(from, i)
            from = i + 1

            for (k in list.indices) BlazeBackdrop.execute(list[k], target)
        }

        // Covers the draws after the last backdrop, or the whole range when none has one.
        if (end > from) range.draw(from, end)
    }

    @JvmStatic
    fun endFrame() {
        // Keep the frame's state while the gui target is redirected.
        if (GuiTargetRedirect.target != null) return

        submitted = false
        specs.clear()
        BlazeBackdrop.endFrame()
    }

    interface Range {
        fun draw(from: Int, to: Int)
    }
}
