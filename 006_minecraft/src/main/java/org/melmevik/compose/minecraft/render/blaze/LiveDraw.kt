/*
 * Describes a draw that can be replayed shifted by an offset, and reports change, atlas sampling
 * and bounds.
 */
package org.melmevik.compose.minecraft.render.blaze

import net.minecraft.class_332
import net.minecraft.class_8030

internal interface LiveDraw {
    fun shifted(dx: Int, dy: Int): (class_332) -> Unit
    fun changed(): Boolean
    fun samplesAtlas(): Boolean
    val box: class_8030?
    val gameFrame: Boolean
}
