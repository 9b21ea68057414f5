package org.melmevik.compose.backend

import androidx.compose.ui.graphics.Canvas

/**
 * A Compose [Canvas] that can also run operations against a [PolyCanvas]: a [PolyCanvas] runs
 * them at once, a [RecordingCanvas] queues them for replay.
 */
interface PolyDrawCanvas : Canvas {
    /** Runs [op] against the [PolyCanvas] this canvas draws into, now or when it is replayed. */
    fun polyOp(op: (PolyCanvas) -> Unit)
}
