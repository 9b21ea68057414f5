package org.melmevik.compose.minecraft.mc

import org.melmevik.compose.mc.McHeadBake
import org.melmevik.compose.render.PolyBitmap

/**
 * A player skin's head crops, ready to render: the bare face, the hat layer, and the hat-baked
 * layered and flattened variants.
 */
public class McSkinLayers(
    /** The skin texture identifier the crops were read from. */
    public val texture: String,

    /** The face at the skin's native pixel size: never the hat layer. */
    public val face: PolyBitmap,

    /** The hat layer crop. */
    public val hat: PolyBitmap,

    /** Whether the skin carries a hat layer worth drawing. False means the variants all alias [face]. */
    public val hasHat: Boolean,
) {
    /** The face with the hat composited over it: [McHeadStyle.LAYERED], baked lazily, once. */
    public val layered: PolyBitmap by lazy { if (hasHat) McHeadBake.layered(face, hat) else face }

    /** The face with the hat flattened over it: [McHeadStyle.FLAT], baked lazily, once. */
    public val flattened: PolyBitmap by lazy { if (hasHat) McHeadBake.flat(face, hat) else face }

    /** The face's pixel width. */
    public val size: Int get() = face.width

    /** The render bitmap [style] draws, baking the hat variant on first use. */
    public fun bitmap(style: McHeadStyle): PolyBitmap =
        if (hasHat && style != McHeadStyle.FACE) {
            // Only this branch touches a lazy variant, so FACE, or a skin without a hat, never
            // triggers a bake. Kotlin's default lazy is synchronized, so concurrent first calls
            // bake once.
            if (style == McHeadStyle.FLAT) flattened else layered
        } else face
}
