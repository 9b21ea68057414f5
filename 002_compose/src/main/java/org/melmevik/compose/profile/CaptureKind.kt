package org.melmevik.compose.profile

/** Why a capture exists. */
enum class CaptureKind {
    /** A capture armed by the caller. */
    Manual,

    /** A capture armed by the spike trigger. */
    Spike,

    /** A capture assembled from recorded history rather than from a live session. */
    History,
}
