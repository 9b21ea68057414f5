package org.melmevik.compose.backend

import androidx.compose.ui.graphics.platform.PlatformShader

/**
 * A shader the CPU can evaluate: [color] gives the straight-alpha ARGB colour at a point in the
 * shader's local coordinates. [prepare] is called before a run of [color] calls (for example to
 * resolve a bitmap once rather than per sample).
 */
abstract class PolyShader : PlatformShader {
    open fun prepare() {}

    abstract fun color(x: Float, y: Float): Int
}
