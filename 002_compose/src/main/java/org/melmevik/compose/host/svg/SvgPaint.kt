/*
 * Sampled paint; eval writes a colour for (x, y) into out.
 */
package org.melmevik.compose.host.svg

abstract class SvgPaint {
    abstract fun eval(x: Float, y: Float, out: FloatArray)
}
