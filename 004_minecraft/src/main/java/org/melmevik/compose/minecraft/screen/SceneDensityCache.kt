package org.melmevik.compose.minecraft.screen

/**
 * Last seen window and viewport sizes, when they were last checked, and the density chosen for them.
 */
internal object SceneDensityCache {
    /** Re-check interval in nanoseconds. */
    const val RECHECK_NANOS = 500_000_000L

    /**
     * No real size equals -1, so the first check always sees a change.
     */
    var windowW = -1
    var windowH = -1
    var viewportW = -1
    var viewportH = -1
    var checkedAt = 0L

    var density = 1f
}
