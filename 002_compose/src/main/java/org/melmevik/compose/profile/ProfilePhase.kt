package org.melmevik.compose.profile

/**
 * The phases the frame profiler splits a host's frame into: four measured CPU phases and the
 * device time [Gpu].
 */
public enum class ProfilePhase {
    /** The composition callback. */
    Compose,

    /** Measurement and layout. */
    Layout,

    /** Recording the frame's draws. */
    Record,

    /** The upload pass. */
    Upload,

    /** Device (GPU) time for this host's draws. */
    Gpu,
}
