package org.melmevik.compose.minecraft.screen

import net.minecraft.unmapped.C_85740840

/**
 * Hook that paints behind Compose-hosted screens before their compose content does.
 *
 * Register one with [ScreenBackdrops.register].
 */
public fun interface ScreenBackdrop {
    /**
     * Draws the backdrop for [screen].
     *
     * Return true once the backdrop has been drawn; the remaining providers are then skipped for this frame.
     */
    public fun draw(screen: C_85740840, mouseX: Int, mouseY: Int, tickDelta: Float): Boolean
}
