/*
 * Lets a GUI render state switch stacking mode; Recording enables it only around its replays.
 */
package org.melmevik.compose.minecraft.render.blaze

interface StackingGuiRenderState {
    fun `polycompose$setStacking`(stacking: Boolean)
}
