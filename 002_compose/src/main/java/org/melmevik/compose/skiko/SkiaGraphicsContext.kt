/*
 * Gives Compose a graphics context that answers every layer request with a new PolyGraphicsLayer.
 */
package org.melmevik.compose.skiko

import androidx.compose.ui.graphics.platform.PlatformGraphicsContext
import androidx.compose.ui.graphics.platform.PlatformGraphicsLayer

/**
 * The [PlatformGraphicsContext] for the internal skia backend.
 */
class SkiaGraphicsContext(
	measureDrawBounds: Boolean = false,
	snapshotCache: Boolean = true
) : PlatformGraphicsContext() {
	override fun createPlatformGraphicsLayer(): PlatformGraphicsLayer {
		// Each call builds a separate layer, so no layer is cached or shared.
		return PolyGraphicsLayer()
	}
}
