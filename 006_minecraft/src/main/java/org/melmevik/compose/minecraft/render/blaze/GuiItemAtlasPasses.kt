package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.textures.GpuTexture
import com.mojang.blaze3d.textures.GpuTextureView
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap
import java.util.function.Consumer
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import net.minecraft.class_11245
import net.minecraft.class_11246
import org.melmevik.compose.minecraft.render.blaze.GuiItemSlotSizes.Size

/**
 * Coordinates the sized GUI item atlas passes tracked by [GuiItemSlotSizes].
 */
internal class GuiItemAtlasPasses(release: Consumer<Fields>) {
    class Fields {
        @JvmField var positions: Map<Any, Any> = Object2ObjectOpenHashMap()

        @JvmField var atlas: GpuTexture? = null

        @JvmField var atlasView: GpuTextureView? = null

        @JvmField var depth: GpuTexture? = null

        @JvmField var depthView: GpuTextureView? = null

        @JvmField var x: Int = 0

        @JvmField var y: Int = 0
    }

    private val sizes = GuiItemSlotSizes(
        { _ -> Fields() },
        release::accept,
    )

    private val ready = ArrayList<Size<Fields>>(2)
    private var sized = false

    fun assign(renderState: class_11246, guiScale: Int) {
        // Read by ready and filter until the next assign.
        sized = sizes.assign(renderState, guiScale)
    }

    /** Sized passes that have items to render this frame; empty when the last [assign] reported none. */
    fun ready(): List<Size<Fields>> {
        // The same list is cleared and refilled on every call, so earlier results are overwritten.
        ready.clear()
        if (!sized) return ready
        for (pass in sizes.getAll()) if (!pass.items.isEmpty()) ready.add(pass)
        return ready
    }

    /**
     * @return [consumer] when no pass is in flight and no sizes were assigned; otherwise a consumer that
     * forwards only the items whose size is the pass in flight.
     */
    fun filter(consumer: Consumer<class_11245>): Consumer<class_11245> {
        val pass = current
        // When sizes are assigned but no pass is in flight, only nodes whose size is null are
        // forwarded.
        if (pass == null && !sized) return consumer
        return Consumer { node -> if (GuiItemSlotSizes.sizeOf(node) === pass) consumer.accept(node) }
    }

    fun endFrame() {
        sizes.endFrame()
    }

    fun close() {
        sizes.close()
    }

    companion object {
        /** The sized pass in flight, tagged with the render state it was begun for. */
        @JvmField var current: Size<Fields>? = null
        private var currentState: Any? = null

        /** Enters a sized atlas pass tagged with [renderState]. Must pair with [end]. */
        @JvmStatic
        fun begin(
            renderState: Any,
            size: Size<Fields>,
        ) {
            // current is shared by every instance, so only one sized pass can be in flight at a
            // time.
            current = size
            currentState = renderState
        }

        /** Leaves the current pass; unpaired calls are harmless no-ops. */
        @JvmStatic
        fun end() {
            current = null
            currentState = null
        }

        /**
         * The in-flight pass's assigned items while [renderState] is the tagged pass state, [original] otherwise.
         */
        @JvmStatic
        fun identities(
            renderState: Any,
            original: Set<Any>,
        ): Set<Any> {
            val pass = current
            // Identity match on the render state leaves every other state's original set
            // untouched.
            return if (pass != null && currentState === renderState) pass.items as Set<Any> else original
        }
    }
}
