package org.melmevik.compose.backend

/** One corner of a clipped mesh polygon: position, texture coordinate and ARGB colour. */
internal class Corner(val x: Float, val y: Float, val u: Float, val v: Float, val color: Int)
