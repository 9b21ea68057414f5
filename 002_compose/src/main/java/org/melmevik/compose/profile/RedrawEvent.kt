package org.melmevik.compose.profile

/**
 * One redraw of a marked composable in host-local coords. [frame] is the [FrameProfiler] frame it
 * happened in; [nanos] is its timestamp.
 */
data class RedrawEvent(
    val host: String?,
    val frame: Long,
    val nanos: Long,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
