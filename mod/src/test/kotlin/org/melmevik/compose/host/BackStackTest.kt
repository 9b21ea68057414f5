package org.melmevik.compose.host

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class BackStackTest {
    @AfterTest
    fun reset() { BackStack.owner = { null } }

    @Test
    fun escapeClosesOnlyTheCurrentOwnersTopOverlay() {
        val screenA = Any()
        val screenB = Any()
        val closed = ArrayList<String>()
        BackStack.owner = { screenA }
        val first = BackStack.register { closed += "a1" }
        val second = BackStack.register { closed += "a2" }
        BackStack.owner = { screenB }
        assertFalse(BackStack.hasOpen, "screen B sees none of A's overlays")
        assertFalse(BackStack.dispatch())
        BackStack.owner = { screenA }
        assertTrue(BackStack.dispatch())
        assertEquals(listOf("a2"), closed)
        second.close()
        assertTrue(BackStack.dispatch())
        assertEquals(listOf("a2", "a1"), closed)
        first.close()
        assertFalse(BackStack.hasOpen)
    }
}
