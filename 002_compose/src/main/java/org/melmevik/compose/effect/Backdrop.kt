package org.melmevik.compose.effect

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Describes the effects applied to the backdrop sampled behind an element. It is a plain,
 * [Immutable] value compared structurally.
 *
 * [source] selects where the pixels come from: [BackdropSource.Behind] or [BackdropSource.GameFrame].
 * [downscale] must be 1, 2, or 4. [padding] defaults to [Dp.Unspecified]. [sample] turns the
 * sampling path on; it is off by default. [fallback] is the color used when no real pixels are
 * available; it defaults to [Color.Unspecified].
 */
@Immutable
class Backdrop(
    val source: BackdropSource = BackdropSource.Behind,
    val effects: List<Effect> = emptyList(),
    val downscale: Int = 1,
    val padding: Dp = Dp.Unspecified,
    val sample: Boolean = false,
    val fallback: Color = Color.Unspecified,
) {
    init {
        // Any other value, such as 3, throws IllegalArgumentException at construction.
        require(downscale == 1 || downscale == 2 || downscale == 4)
    }

    /**
     * Structural equality lets equal backdrops rebuilt on every recomposition compare equal, which
     * BackdropElement relies on to skip node updates. Any new property must be added here and to
     * hashCode.
     */
    override fun equals(other: Any?): Boolean =
        other is Backdrop && source == other.source && effects == other.effects &&
            downscale == other.downscale && padding == other.padding && sample == other.sample &&
            fallback == other.fallback

    /**
     * Combines the same six properties as equals, so equal backdrops always hash alike.
     */
    override fun hashCode(): Int =
        (((((source.hashCode() * 31 + effects.hashCode()) * 31 + downscale) * 31 + padding.hashCode()) * 31 + sample.hashCode()) * 31) + fallback.hashCode()

    /**
     * Presets that build ordinary instances. Two calls with the same arguments produce equal
     * backdrops.
     */
    companion object {
        /**
         * A glass panel over the pixels behind the node: a blur, a refraction band, a tint and a
         * highlight, with [sample] on.
         */
        fun glass(
            band: Dp = 12.dp,
            refraction: Float = 0.5f,
            blur: Dp = 2.dp,
            tintAlpha: Float = 0.12f,
            highlight: Color = Color.White.copy(alpha = 0.3f),
            fallback: Color = Color.Unspecified,
        ): Backdrop = Backdrop(
            source = BackdropSource.Behind,
            effects = listOf(
                Effect.Blur(blur),
                Effect.Refract(band, refraction),
                Effect.Tint(Color.Unspecified, tintAlpha),
                Effect.Highlight(highlight),
            ),
            sample = true,
            fallback = fallback,
        )

        /**
         * A liquid-glass lens ([LiquidVariant]) over the pixels behind the node. [sample] is on only
         * for [LiquidVariant.Regular].
         */
        fun liquid(
            variant: LiquidVariant = LiquidVariant.Regular,
            tint: Color = Color.Unspecified,
            fallback: Color = Color.Unspecified,
        ): Backdrop = Backdrop(
            source = BackdropSource.Behind,
            effects = listOf(Effect.Liquid(variant = variant, tint = tint)),
            sample = variant == LiquidVariant.Regular,
            fallback = fallback,
        )

        /**
         * A frosted panel over the in-game frame, tinted only when [tintAlpha] is above 0.
         */
        fun frosted(
            tint: Color = Color.Unspecified,
            tintAlpha: Float = 0f,
            fallback: Color = Color.Unspecified,
        ): Backdrop = Backdrop(
            source = BackdropSource.GameFrame,
            effects = if (tintAlpha > 0f) listOf(Effect.Tint(tint, tintAlpha)) else emptyList(),
            fallback = fallback,
        )
    }
}
