package org.melmevik.compose.minecraft.hud

// Count of GUI draws, compared by [GuiDrawMarker].
object GuiDrawCount {
    @JvmField
    var value: Long = 0L

    /**
     * True only between GuiDrawMarker.take and its next clear.
     */
    @JvmField
    var counting: Boolean = false
}
