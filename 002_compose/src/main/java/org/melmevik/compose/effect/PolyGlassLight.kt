/*
 * Tracks one pointer for the whole process and publishes the centre of the 32-unit cell under it
 * as Compose state, so readers only see changes when the cell changes. moveTo stores the position
 * and raises the presence target, and leave lowers it. Each sample eases presence toward that
 * target over elapsed time and clears the cell once presence has faded out. reset drops everything
 * at once.
 */
package org.melmevik.compose.effect

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.math.exp
import kotlin.math.floor

/** Shared cursor position; the centre of the hovered 32px cell is published as snapshot state. */
internal object PolyGlassLight {

    private const val CELL = 32f
    private const val DECAY_RATE = 12f

    private var x = 0f
    private var y = 0f

    var known = false
        private set

    var presence = 0f
        private set
    private var presenceTarget = 0f

    internal val position: Offset
        get() = Offset(x, y)

    private var cellX = Int.MIN_VALUE
    private var cellY = Int.MIN_VALUE

    internal var cell: Offset? by mutableStateOf<Offset?>(null)
        private set

    private var last = 0L

    fun moveTo(p: Offset) {
        // Restarts the clock after an idle spell so the next sample measures from this move.
        if (!known || (presenceTarget == 0f && presence < 0.02f)) last = System.nanoTime()
        known = true
        x = p.x
        y = p.y
        presenceTarget = 1f
        // floor maps negative coordinates correctly: x = -5 gives cell -1, centre -16.
        val cx = floor(p.x / CELL).toInt()
        val cy = floor(p.y / CELL).toInt()
        // Staying in the same cell writes no state, so nothing recomposes.
        if (cx == cellX && cy == cellY) return
        cellX = cx
        cellY = cy
        cell = Offset(cx * CELL + CELL / 2f, cy * CELL + CELL / 2f)
    }

    fun leave() {
        presenceTarget = 0f
    }

    fun reset() {
        known = false
        presence = 0f
        presenceTarget = 0f
        clearCell()
    }

    internal fun sample() {
        val now = System.nanoTime()
        // dt is capped at 0.1 s so one long gap cannot jump presence straight to its target.
        val dt = ((now - last) / 1_000_000_000f).coerceIn(0f, 0.1f)
        last = now
        if (dt <= 0f) return

        // The easing is independent of frame rate: at dt = 0.1 it covers about 70% of the gap.
        presence += (presenceTarget - presence) * (1f - exp(-DECAY_RATE * dt))
        if (presenceTarget == 0f && presence < 0.002f) clearCell()
    }

    private fun clearCell() {
        // Returning early when no cell is set avoids writing null to the state again.
        if (cellX == Int.MIN_VALUE) return
        cellX = Int.MIN_VALUE
        cellY = Int.MIN_VALUE
        cell = null
    }
}
