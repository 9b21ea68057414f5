/*
 * Keeps a cached, ordered view of the host's game input layers. current rebuilds it only when the
 * list differs by identity, or when a kept layer was disabled or changed its order value. Disabled
 * layers are dropped and the rest are sorted by order, highest first. An order getter that throws
 * is reported and counted as -100.
 */
package org.melmevik.compose.minecraft.platform

import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.host.GameInputLayer
import org.melmevik.compose.host.HostCallbacks

object GameInputOrder {
    private val empty = GameInputSnapshot(emptyList(), IntArray(0))
    private var source: List<GameInputLayer> = emptyList()
    private var snapshot = empty

    @JvmStatic
    fun current(): GameInputSnapshot {
        val layers = ComposeHost.gameInput
        if (matches(layers)) return snapshot
        // Copied so that later edits to the host's list show up as a mismatch instead of changing
        // the cached source.
        val source = ArrayList(layers)
        val ordered = source.filterNot { HostCallbacks.isDisabled(it) }.map { it to it.orderOf() }
            .let { if (it.size > 1) it.sortedByDescending(Pair<GameInputLayer, Int>::second) else it }
        this.source = source
        snapshot = if (ordered.isEmpty()) empty else
            GameInputSnapshot(ordered.map { it.first }, IntArray(ordered.size) { ordered[it].second })
        return snapshot
    }

    private fun GameInputLayer.orderOf(): Int =
        if (HostCallbacks.isDisabled(this)) -100 else try {
            order
        } catch (failure: Throwable) {
            HostCallbacks.failed(this, "GameInputLayer.order", failure)
            -100
        }

    private fun matches(layers: List<GameInputLayer>): Boolean {
        val source = source
        if (layers.size != source.size) return false
        var i = 0
        for (layer in layers) {
            if (i >= source.size || layer !== source[i]) return false
            i++
        }
        if (i != source.size) return false
        val snapshot = snapshot
        repeat(snapshot.size) { index ->
            val layer = snapshot.layers[index]
            // Each order is reread, so a layer moving from 5 to -1 forces a rebuild even though
            // the list itself is unchanged.
            if (HostCallbacks.isDisabled(layer) || layer.orderOf() != snapshot.order(index)) return false
        }
        return true
    }
}
