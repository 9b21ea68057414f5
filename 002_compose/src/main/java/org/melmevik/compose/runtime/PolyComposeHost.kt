/*
 * Holds three shared clocks. Both frame methods advance only the huds clock.
 */
package org.melmevik.compose.runtime

object PolyComposeHost {
    val huds = PolyComposeClock()
    val previews = PolyComposeClock()
    val notifications = PolyComposeClock()

    fun frame(nanos: Long = System.nanoTime()) {
        frameWithReport(nanos)
    }

    fun frameWithReport(nanos: Long = System.nanoTime()): Boolean =
        huds.frame(nanos)
}
