package org.melmevik.compose.host

import org.melmevik.compose.render.RenderContext

/**
 * An additional renderer drawn alongside the Compose surface.
 */
interface OverlayRenderer {
    /** Whether there is anything to draw. */
    val visible: Boolean

    /** Prepares a frame at the given GUI size. */
    fun prepare(guiWidth: Float, guiHeight: Float): Boolean

    /** Records the overlay's draws into the given context. */
    fun draw(ctx: RenderContext)

    /** Whether the overlay is shown while the GUI is hidden; false by default. */
    val showWhenGuiHidden: Boolean get() = false
}
