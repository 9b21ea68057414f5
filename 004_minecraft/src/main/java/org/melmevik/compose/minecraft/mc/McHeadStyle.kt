package org.melmevik.compose.minecraft.mc

/**
 * Selects which bitmap McSkinLayers.bitmap returns for a head.
 */
enum class McHeadStyle {
    /** Just the face, without the hat layer. */
    FACE,

    /** The hat flattened over the face. */
    FLAT,

    /** The hat layered over the face. */
    LAYERED,
}
