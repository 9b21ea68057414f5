/*
 * Pairs each layer with its order by index; only a positive order counts as above the HUD.
 */
package org.melmevik.compose.minecraft.platform

import org.melmevik.compose.host.GameInputLayer

class GameInputSnapshot(
    val layers: List<GameInputLayer>,
    private val orders: IntArray,
) {
    val size: Int get() = layers.size
    fun order(index: Int): Int = orders[index]
    fun aboveHud(index: Int): Boolean = orders[index] > 0
}
