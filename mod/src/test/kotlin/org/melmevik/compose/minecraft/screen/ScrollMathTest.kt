/*
 * Checks ScrollMath's path from a game scroll to a Compose wheel offset: notches first, then
 * horizontal and vertical, with Shift moving the vertical scroll onto x.
 */
package org.melmevik.compose.minecraft.screen

import kotlin.test.Test
import kotlin.test.assertEquals

class ScrollMathTest {
    /** The wheel offset ComposeScreen sends for a game scroll, as (x, y). */
    private fun offset(shift: Boolean, scrollX: Double, scrollY: Double): Pair<Float, Float> {
        val x = ScrollMath.notches(scrollX)
        val y = ScrollMath.notches(scrollY)
        return ScrollMath.horizontal(shift, x, y) to ScrollMath.vertical(shift, y)
    }

    @Test
    fun gameScrollBecomesComposeTicksAndShiftTurnsItSideways() {
        // The expected values are boxed Floats, and for those -0f and 0f are not equal, so the
        // sign of each zero is checked too: notches(0.0) gives -0f.
        assertEquals(-0f to -1f, offset(false, 0.0, 1.0), "up in the game is a negative Compose tick")
        assertEquals(0.5f to 2f, offset(false, -0.5, -2.0))
        assertEquals(-1f to 0f, offset(true, 0.0, 1.0), "shift moves the vertical wheel to x and clears y")
        assertEquals(-0.5f to 0f, offset(true, 0.5, 0.0), "shift keeps a sideways scroll without a vertical one")
    }
}
