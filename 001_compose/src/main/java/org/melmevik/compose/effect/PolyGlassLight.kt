package org.melmevik.compose.effect

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import kotlin.math.exp
import kotlin.math.floor

/**
 * Position of the pointer light in px space ([known] once one has been set), its faded
 * [presence], and the grid cell it currently sits in.
 */
internal object PolyGlassLight {
    var known: Boolean = false
        private set
    private var x = 0f
    private var y = 0f
    var presence: Float = 0f
        private set
    private var presenceTarget = 0f
    private var last = 0L

    // Cell of the light on a 32px grid; readers get the centre of that cell.
    private const val CELL_PX = 32f
    /**
     * Int.MIN_VALUE marks "no cell", so the first move after a clear always writes the state.
     */
    private var cellX = Int.MIN_VALUE
    private var cellY = Int.MIN_VALUE
    private val cellState = mutableStateOf<Offset?>(null)

    internal val position: Offset get() = Offset(x, y)
    internal val cell: Offset? get() = cellState.value

    fun moveTo(p: Offset) {
        // Restarts the clock when the light is new or faded out, so the first sample measures from
        // this move; a stale timestamp would hit the 0.1s clamp and jump presence by about 0.7 in
        // one frame.
        if (!known || (presenceTarget == 0f && presence < 0.02f)) last = System.nanoTime()
        known = true
        x = p.x
        y = p.y
        presenceTarget = 1f
        val cx = floor(p.x / CELL_PX).toInt()
        val cy = floor(p.y / CELL_PX).toInt()
        if (cx == cellX && cy == cellY) return
        cellX = cx
        cellY = cy
        // The state is written only when the cell changes, so moves inside a cell don't notify readers.
        cellState.value = Offset(cx * CELL_PX + CELL_PX / 2f, cy * CELL_PX + CELL_PX / 2f)
    }

    /**
     * Position and cell stay as they are; sample() fades presence out and clears the cell later.
     */
    fun leave() {
        presenceTarget = 0f
    }

    /** Forgets the light entirely, including its cell. */
    fun reset() {
        known = false
        presence = 0f
        presenceTarget = 0f
        clearCell()
    }

    // Exp-smoothed fade of presence toward its target, with the frame step clamped to 0.1s.
    // Once a fade-out drops below a floor the cell is cleared, since the exp fade would
    // otherwise never reach zero.
    internal fun sample() {
        val now = System.nanoTime()
        val dt = ((now - last) / 1e9f).coerceIn(0f, 0.1f)
        last = now
        if (dt <= 0f) return
        // At 60fps dt is about 0.0167s, so each frame closes about 18% of the gap (1 - exp(-0.2)).
        presence += (presenceTarget - presence) * (1f - exp(-12f * dt))
        if (presenceTarget == 0f && presence < 0.002f) clearCell()
    }

    private fun clearCell() {
        if (cellX == Int.MIN_VALUE) return
        cellX = Int.MIN_VALUE
        cellY = Int.MIN_VALUE
        cellState.value = null
    }
}
