package org.melmevik.compose.profile

/**
 * A point-in-time aggregate over recent frames, named by [key].
 * [framesSinceActive] is how many frames have run since it was last active.
 */
data class ProfileSnapshot(
    val key: String,
    val frames: Int,
    val framesSinceActive: Long,
    val compose: PhaseStats,
    val layout: PhaseStats,
    val record: PhaseStats,
    val upload: PhaseStats,
    val gpu: PhaseStats?,
    val gpuTiming: GpuTiming,
    val total: PhaseStats,
) {

    /** Stats for [phase]; null only for [ProfilePhase.Gpu] when [gpu] is null. */
    fun phase(phase: ProfilePhase): PhaseStats? = when (phase) {
        // The when has no else branch, so every ProfilePhase must be mapped here; total is not
        // reachable through this lookup.
        ProfilePhase.Compose -> compose
        ProfilePhase.Layout -> layout
        ProfilePhase.Record -> record
        ProfilePhase.Upload -> upload
        ProfilePhase.Gpu -> gpu
    }
}
