/*
 * Exposes the Minecraft font family, the marker shadow and a font-size helper for use in Compose
 * text styles.
 */
package org.melmevik.compose.text

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

val MinecraftFontFamily: FontFamily = FontFamily(
    McFonts.Source(McFonts.REGULAR, FontWeight.Normal),
    McFonts.Source(McFonts.BOLD, FontWeight.Bold),
)

/**
 * McFonts.isShadow accepts this shadow because its color is Unspecified and its blur radius equals
 * SHADOW_MARK.
 */
val MinecraftTextShadow: Shadow = Shadow(Color.Unspecified, Offset.Zero, McFonts.SHADOW_MARK)

/**
 * A scale of 2 gives 16.sp, which is twice the 8-unit cell.
 */
fun minecraftFontSize(scale: Float = 1f): TextUnit = (McFonts.CELL * scale).sp
