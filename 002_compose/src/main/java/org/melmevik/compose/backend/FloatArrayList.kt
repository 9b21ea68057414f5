/*
 * Packed x, y float buffer that grows by doubling and can shift every point at once.
 */
package org.melmevik.compose.backend

/** Growable list of interleaved x, y pairs. */
internal class FloatArrayList {
    private var a = FloatArray(16)
    var size = 0
        private set

    fun add(x: Float, y: Float) {
        // Starting at 16 floats, adding the ninth point doubles capacity to 32.
        if (size + 2 > a.size) a = a.copyOf(a.size * 2)
        a[size ++] = x
        a[size ++] = y
    }

    operator fun get(i: Int) = a[i]
    fun set(i: Int, v: Float) {
        a[i] = v
    }

    /** Remove the last point. */
    fun dropPoint() {
        size -= 2
    }

    fun offset(dx: Float, dy: Float) {
        // Even slots hold x and odd slots hold y.
        for (k in 0 until size) a[k] += if (k % 2 == 0) dx else dy
    }

    fun toArray() = a.copyOf(size)
}
