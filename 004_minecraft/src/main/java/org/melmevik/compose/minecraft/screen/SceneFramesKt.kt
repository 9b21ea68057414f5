@file:JvmName("SceneFramesKt")

package org.melmevik.compose.minecraft.screen

/**
 * Only an exact message match is retried; any other IllegalArgumentException is rethrown at once.
 */
@PublishedApi
internal const val DISPOSED_OWNER_MESSAGE = "RootNodeOwner is already disposed"

@PublishedApi
internal const val DISPOSED_LAYER_RETRIES = 3

/**
 * Runs [block], retrying it up to [DISPOSED_LAYER_RETRIES] times when it fails with an
 * [IllegalArgumentException] saying the root node owner is already disposed.
 */
inline fun <T> retryingDisposedLayers(block: () -> T): T {
    var attempt = 0
    while (true) {
        try {
            return block()
        } catch (t: IllegalArgumentException) {
            // With 3 retries the block runs at most 4 times before the exception escapes.
            if (t.message != DISPOSED_OWNER_MESSAGE || ++attempt > DISPOSED_LAYER_RETRIES) throw t
        }
    }
}
