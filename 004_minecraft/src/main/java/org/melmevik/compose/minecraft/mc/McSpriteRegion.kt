/*
 * Holds a sprite's UV offset, region size and texture size as read-only values that each default
 * to zero; @JvmOverloads gives Java constructors that take any leading subset of them.
 */
package org.melmevik.compose.minecraft.mc

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

/**
 * Optional UV/texture-size info for a sprite.
 */
class McSpriteRegion @JvmOverloads constructor(
    val u: Float = 0f,
    val v: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
    val textureWidth: Float = 0f,
    val textureHeight: Float = 0f,
) {
    companion object {
        /**
         * One shared instance with every value zero, exposed to Java as a static field.
         */
        @JvmField
        val FULL: McSpriteRegion = McSpriteRegion()
    }
}
