/*
 * Holds a texture region as u, v and size plus the texture's dimensions, all defaulting to zero.
 */
package org.melmevik.compose.minecraft.mc

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

/** A source-texture region; [FULL] is the all-zero region. */
public class McSpriteRegion @JvmOverloads constructor(
    public val u: Float = 0f,
    public val v: Float = 0f,
    public val width: Float = 0f,
    public val height: Float = 0f,
    public val textureWidth: Float = 0f,
    public val textureHeight: Float = 0f,
) {
    public companion object {
        @JvmField
        public val FULL: McSpriteRegion = McSpriteRegion()
    }
}
