package org.melmevik.compose.profile

/** What the culprit panel should show plus a list of candidate recomposers to inspect. */
data class SpikeCulprit(
    val host: String?,
    val phase: ProfilePhase?,
    val phaseNanos: Long,
    val gpuCategory: String?,
    val gpuCategoryNanos: Long,
    /** Composables flagged as recomposing in the slow frame. */
    val recomposers: List<Recomposer>,
)
