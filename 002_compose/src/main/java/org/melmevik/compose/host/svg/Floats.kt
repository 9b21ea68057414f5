/*
 * Appends x,y pairs to a float array that doubles in length when full.
 */
package org.melmevik.compose.host.svg

class Floats {
    var data = FloatArray(32)
    var size = 0
    fun add(x: Float, y: Float) {
        if (size + 2 > data.size) {
            data = data.copyOf(data.size * 2)
        }
        data[size++] = x
        data[size++] = y
    }

    fun clear() {
        // Keeps the capacity; later adds overwrite old values.
        size = 0
    }

    fun toArray(): FloatArray = data.copyOf(size)
}
