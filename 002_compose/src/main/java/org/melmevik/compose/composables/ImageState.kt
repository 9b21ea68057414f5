package org.melmevik.compose.composables

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.ImageBitmap
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap

/** Loading state of an image. */
@Stable
public sealed class ImageState {
    /**
     * A single shared instance, so all loading states are the same object.
     */
    public object Loading : ImageState()

    @Immutable
    public class Loaded(public val bitmap: PolyBitmap) : ImageState() {
        /** The loaded bitmap as a Compose [ImageBitmap], created once when this state is built. */
        public val image: ImageBitmap = bitmap.asComposeImageBitmap()
    }

    /**
     * Carries the throwable that ended loading, rather than a message.
     */
    @Immutable
    public class Failed(public val error: Throwable) : ImageState()
}
