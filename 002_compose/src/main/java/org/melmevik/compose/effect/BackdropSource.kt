package org.melmevik.compose.effect

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * Where a liquid-glass surface takes its content from.
 */
@Immutable
public sealed class BackdropSource {
    /** The content drawn behind the surface. */
    public object Behind : BackdropSource()

    /** The game frame. */
    public object GameFrame : BackdropSource()

    /** The content of a [GraphicsLayer], compared by identity. */
    public class Layer(public val layer: GraphicsLayer) : BackdropSource() {
        /**
         * Two wrappers of the same layer are equal; the identity hash keeps hashCode consistent
         * with that equality.
         */
        override fun equals(other: Any?): Boolean = other is Layer && layer === other.layer
        override fun hashCode(): Int = System.identityHashCode(layer)
    }
}
