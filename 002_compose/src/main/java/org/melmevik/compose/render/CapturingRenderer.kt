package org.melmevik.compose.render

/**
 * A renderer that can capture what it records and replay it later without drawing it again.
 *
 * [mark] opens a capture point and [since] returns everything recorded after it; [append] records a
 * capture again as long as it is [valid]. [shiftedCapture] gives a copy moved by (dx, dy), or null
 * when it can't be moved. The state members identify and swap the renderer's transform/clip state,
 * so a capture is only reused under the state it was made in.
 */
interface CapturingRenderer {
    fun mark(): Any
    fun since(mark: Any): Any
    fun valid(captured: Any): Boolean
    fun append(captured: Any)
    fun shiftedCapture(captured: Any, dx: Float, dy: Float): Any?

    /** A key for the current state; [sameState] tells whether the state still matches it. */
    fun stateKey(): Any
    fun sameState(key: Any): Boolean

    /** A copy of the current state, and putting such a copy back. */
    fun saveState(): Any
    fun restoreState(saved: Any)
}
