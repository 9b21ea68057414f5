package org.melmevik.compose.backend

/** A piece of text at horizontal offset [x] with width [w], drawn with [run]. */
class Seg(val str: String, val x: Float, val w: Float, val run: TextRun)
