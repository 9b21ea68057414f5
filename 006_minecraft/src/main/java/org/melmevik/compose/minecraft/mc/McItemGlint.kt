package org.melmevik.compose.minecraft.mc

import net.minecraft.class_310

/** Per-frame texture transform layers for the item enchantment glint. */
object McItemGlint {
    const val TEXTURE = "textures/misc/enchanted_glint_item.png"

    /**
     * Floats per layer: a 2x2 texture matrix, a UV offset and an RGB tint.
     */
    const val STRIDE = 9

    private const val SCALE = 0.125f
    private const val COS_10 = 0.9848077f
    private const val SIN_10 = 0.17364818f

    /**
     * Two layers of STRIDE floats. update() overwrites and returns this same array, so copy it to
     * keep values across frames.
     */
    val layers = FloatArray(STRIDE * 2)

    /**
     * Recomputes the glint layers from the current time and the glint speed
     * and strength options.
     */
    fun update(): FloatArray {
        val now = System.nanoTime() / 1_000_000L
        val options = class_310.method_1551().field_1690
        // Milliseconds scaled by the glint speed option and by 8.
        val vanillaTicks = now * options.method_48580().method_41753() * 8.0
        val t = vanillaTicks.toLong()
        val opacity = options.method_48581().method_41753().toFloat()

        // The texture matrix is SCALE rotated by 10 degrees. U wraps every 110000 ticks in the
        // negative direction, and V wraps every 30000.
        layer(0, COS_10, SIN_10, -(t % 110_000L) / 110_000f, (t % 30_000L) / 30_000f,
            opacity, opacity, opacity)
        // The second layer is all zeros: zero matrix and zero tint.
        layer(1, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        return layers
    }

    private fun layer(
        index: Int,
        cosine: Float,
        sine: Float,
        offsetU: Float,
        offsetV: Float,
        red: Float,
        green: Float,
        blue: Float,
    ) {
        val o = index * STRIDE
        layers[o] = SCALE * cosine
        layers[o + 1] = -SCALE * sine
        layers[o + 2] = SCALE * sine
        layers[o + 3] = SCALE * cosine
        layers[o + 4] = offsetU
        layers[o + 5] = offsetV
        layers[o + 6] = red
        layers[o + 7] = green
        layers[o + 8] = blue
    }
}
