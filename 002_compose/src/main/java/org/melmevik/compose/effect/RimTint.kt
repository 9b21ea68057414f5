/*
 * A plain class, so two instances compare by reference, not by value.
 */
package org.melmevik.compose.effect

internal class RimTint(val alpha: Float, val rgb: Int, val colors: IntArray)
