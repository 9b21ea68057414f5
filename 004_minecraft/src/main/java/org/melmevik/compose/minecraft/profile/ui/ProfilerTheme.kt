package org.melmevik.compose.minecraft.profile.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.compose.profile.ProfilePhase

object ProfilerTheme {
    /**
     * ARGB values; the leading byte is alpha.
     */
    val Panel = Color(0xD8101015)
    val PanelRaised = Color(0xFF1C1C24)
    val GraphBackground = Color(0x66000000)
    val Grid = Color(0x22FFFFFF)
    val Ink = Color(0xFFEDEDF2)
    val Muted = Color(0xFF9A9AA6)
    val Accent = Color(0xFF56B4E9)
    val Threshold = Color(0xCCFFFFFF)
    val Spike = Color(0xFFD55E00)
    val Selection = Color(0x55FFFFFF)
    val Compose = Color(0xFF0072B2)
    val Layout = Color(0xFF56B4E9)
    val Record = Color(0xFFE69F00)
    val Upload = Color(0xFFF0E442)
    val Gpu = Color(0xFF009E73)
    val Effects = Color(0xFFCC79A7)

    /**
     * Indexed by ProfilePhase.ordinal, so the order must match that enum's declaration order.
     */
    val Phases = arrayOf(Compose, Layout, Record, Upload, Gpu, Effects)
    /**
     * Parallel to Phases; keep both arrays in the same order.
     */
    val PhaseNames = arrayOf("compose", "layout", "record", "upload", "gpu", "effects")

    val Small = TextStyle(color = Ink, fontSize = 7.sp)
    val SmallMuted = TextStyle(color = Muted, fontSize = 7.sp)
    val Body = TextStyle(color = Ink, fontSize = 8.sp)
    val BodyMuted = TextStyle(color = Muted, fontSize = 8.sp)
    val Title = TextStyle(color = Ink, fontSize = 10.sp)
    val Corner = RoundedCornerShape(3.dp)

    /**
     * A phase ordinal of six or more throws ArrayIndexOutOfBoundsException.
     */
    fun phaseColor(phase: ProfilePhase): Color = Phases[phase.ordinal]
}
