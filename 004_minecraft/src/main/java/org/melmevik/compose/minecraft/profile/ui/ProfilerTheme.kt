/*
 * Collects the profiler's shared colours, text styles and corner shape. Phase colours are found by
 * ProfilePhase ordinal, so the order of the phases array has to follow the enum's declaration
 * order.
 */
package org.melmevik.compose.minecraft.profile.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.compose.profile.ProfilePhase

object ProfilerTheme {
    /**
     * Color takes packed ARGB values, so the top byte sets opacity; any value below FF there is
     * translucent.
     */
    val panel = Color(0xD8101015)
    val panelRaised = Color(0xFF1C1C24)
    val graphBackground = Color(0x66000000)
    val grid = Color(0x22FFFFFF)
    val ink = Color(0xFFEDEDF2)
    val muted = Color(0xFF9A9AA6)
    val accent = Color(0xFF56B4E9)
    val threshold = Color(0xCCFFFFFF)
    val spike = Color(0xFFD55E00)
    val selection = Color(0x55FFFFFF)
    val compose = Color(0xFF0072B2)
    val layout = Color(0xFF56B4E9)
    val record = Color(0xFFE69F00)
    val upload = Color(0xFFF0E442)
    val gpu = Color(0xFF009E73)
    val effects = Color(0xFFCC79A7)

    /**
     * Entry i is the colour for the phase with ordinal i, and an ordinal of 6 or more would index
     * past the end and throw.
     */
    val phases = arrayOf(compose, layout, record, upload, gpu, effects)
    /**
     * Parallel to phases; keep both arrays in the same order.
     */
    val phaseNames = arrayOf("compose", "layout", "record", "upload", "gpu", "effects")

    val small = TextStyle(color = ink, fontSize = 7.sp)
    val smallMuted = TextStyle(color = muted, fontSize = 7.sp)
    val body = TextStyle(color = ink, fontSize = 8.sp)
    val bodyMuted = TextStyle(color = muted, fontSize = 8.sp)
    val title = TextStyle(color = ink, fontSize = 10.sp)
    val corner = RoundedCornerShape(3.dp)

    fun phaseColor(phase: ProfilePhase): Color = phases[phase.ordinal]
}
