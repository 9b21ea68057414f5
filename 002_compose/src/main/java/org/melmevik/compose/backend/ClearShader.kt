package org.melmevik.compose.backend

/** A shader that yields transparent black everywhere. */
internal object ClearShader : PolyShader() {
    /**
     * Ignores position; zero packs alpha, red, green and blue all zero.
     */
    override fun color(x: Float, y: Float) = 0
}
