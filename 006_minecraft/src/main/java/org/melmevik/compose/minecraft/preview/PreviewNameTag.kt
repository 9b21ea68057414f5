package org.melmevik.compose.minecraft.preview

/**
 * Name tag decision for an entity preview being rendered. While [rendering] is set, the name-tag
 * mixin answers [show] for the entity instead of the game's own rule; the preview sets both around
 * its render and clears them after.
 */
object PreviewNameTag {
    /** True while an entity preview is being rendered. */
    @JvmField
    var rendering: Boolean = false

    /** Whether the previewed entity's name tag is drawn. */
    @JvmField
    var show: Boolean = false
}
