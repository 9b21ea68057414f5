package org.melmevik.compose.host.svg

/** Polyline points with a flag telling whether the ring is closed. */
class Polyline(val pts: FloatArray, val closed: Boolean)
