/*
 * Canvas operation that restores the renderer's saved state when invoked.
 */
package org.melmevik.compose.backend

import org.melmevik.compose.render.PolyFade

internal class MaskOp(val fade: PolyFade) : (PolyCanvas) -> Unit {
    override fun invoke(c: PolyCanvas) {
        c.renderer.restore()
    }
}
