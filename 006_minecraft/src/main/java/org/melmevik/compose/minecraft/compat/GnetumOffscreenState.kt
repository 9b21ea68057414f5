package org.melmevik.compose.minecraft.compat

/**
 * State that can be marked as belonging to Gnetum's offscreen pass.
 */
interface GnetumOffscreenState {
    fun `polycompose$markOffscreen`()
}
