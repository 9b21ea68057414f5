/*
 * Formats nanosecond timings and counts as short text, and draws small profiler controls from
 * Compose foundation primitives, taking colors, corners and text styles from ProfilerTheme. The
 * formatters are plain functions. The composables keep no state of their own, so callers hold the
 * button and toggle state and receive changes through the callbacks.
 */
package org.melmevik.compose.minecraft.profile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale

const val NANOS_PER_MILLI = 1_000_000.0

/**
 * Dividing by a Double keeps the fraction, and Locale.ROOT keeps the decimal point a dot, so
 * 1_234_567 ns gives "1.23".
 */
internal fun ms(nanos: Long): String = "%.2f".format(Locale.ROOT, nanos / NANOS_PER_MILLI)

internal fun ms1(nanos: Long): String = "%.1f".format(Locale.ROOT, nanos / NANOS_PER_MILLI)

private const val KILO = 1_000L
private const val MEGA = 1_000_000L

/**
 * The larger unit is checked first, so 1_500 gives "1.5k" and 2_500_000 gives "2.5M", while 999 or
 * any negative value prints unchanged.
 */
internal fun compact(value: Long): String = when {
    value >= MEGA -> "%.1fM".format(Locale.ROOT, value / MEGA.toDouble())
    value >= KILO -> "%.1fk".format(Locale.ROOT, value / KILO.toDouble())
    else -> value.toString()
}

@Composable
internal fun ProfilerButton(
    label: String,
    active: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val background =
        if (active) ProfilerTheme.accent.copy(alpha = 0.35f)
        else ProfilerTheme.panelRaised
    Box(
        modifier = Modifier
            .background(background, ProfilerTheme.corner)
            .let { if (enabled) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 5.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        BasicText(label, style = if (enabled) ProfilerTheme.body else ProfilerTheme.bodyMuted)
    }
}

@Composable
internal fun ProfilerToggle(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .clickable { onChange(!value) }
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(
                    if (value) ProfilerTheme.accent else ProfilerTheme.panelRaised,
                    ProfilerTheme.corner,
                ),
        )
        BasicText(label, style = ProfilerTheme.body)
    }
}

@Composable
internal fun Swatch(color: Color) {
    Box(
        modifier = Modifier
            .size(6.dp)
            .background(color, ProfilerTheme.corner),
    )
}

@Composable
internal fun Cell(text: String, width: Dp, style: TextStyle = ProfilerTheme.small, alignEnd: Boolean = true) {
    BasicText(
        text = text,
        modifier = Modifier.width(width),
        style = if (alignEnd) style.copy(textAlign = TextAlign.End) else style,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
