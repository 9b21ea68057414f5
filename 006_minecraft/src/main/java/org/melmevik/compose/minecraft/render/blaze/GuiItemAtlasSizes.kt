package org.melmevik.compose.minecraft.render.blaze

import net.minecraft.client.gui.render.GuiItemAtlas
import net.minecraft.client.renderer.state.gui.GuiItemRenderState
import net.minecraft.client.renderer.state.gui.GuiRenderState
import org.slf4j.LoggerFactory

/**
 * Keeps one item atlas per slot-size bucket of [GuiItemSlotSizes], sized to the items assigned to that bucket.
 */
class GuiItemAtlasSizes(private val factory: Factory) {
    fun interface Factory {
        fun create(textureSize: Int, slotTextureSize: Int): GuiItemAtlas
    }

    /**
     * Per-bucket holder. The atlas is created on first need.
     */
    private class Sized {
        var atlas: GuiItemAtlas? = null
    }

    /**
     * Closing a bucket closes its atlas.
     */
    private val sizes = GuiItemSlotSizes<Sized>(
        { Sized() },
        { it.atlas?.close() },
    )

    /**
     * Warns at most once per instance.
     */
    private var warned = false

    /** Assigns buckets for [renderState] and makes sure each bucket's atlas can hold its items. */
    fun prepare(renderState: GuiRenderState, guiScale: Int) {
        if (!sizes.assign(renderState, guiScale)) return
        for (size in sizes.getAll()) {
            val sized = size.holder as? Sized ?: continue
            val items = size.items
            if (items.isEmpty()) continue
            val atlas = sized.atlas
            // Keeps the current atlas when it can take this frame's items.
            if (atlas != null && atlas.tryPrepareFor(items)) continue

            val textureSize = GuiItemAtlas.computeTextureSizeFor(size.slotSize, items.size)
            // A new atlas of the same texture size would not hold more, so the current one is
            // kept.
            if (atlas != null && atlas.textureSize() == textureSize) {
                if (!warned) {
                    warned = true
                    LOG.warn(
                        "Too many {} px GUI items ({}) for one atlas, the rest are drawn at vanilla's size",
                        size.slotSize, items.size,
                    )
                }
                continue
            }
            // Closes the old atlas before it is replaced.
            atlas?.close()
            sized.atlas = factory.create(textureSize, size.slotSize)
        }
    }

    /** The atlas of the bucket that contains [item], if any. */
    fun atlasFor(item: GuiItemRenderState): GuiItemAtlas? = (GuiItemSlotSizes.sizeOf(item)?.holder as Sized?)?.atlas

    /** Ends the frame on every atlas, then on the buckets. */
    fun endFrame() {
        // Atlases end their frame before the buckets do.
        for (size in sizes.getAll()) size.holder?.atlas?.endFrame()
        sizes.endFrame()
    }

    fun close() = sizes.close()

    private companion object {
        val LOG = LoggerFactory.getLogger("PolyCompose/ItemIcons")
    }
}
