package org.melmevik.compose.effect

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Null outside any LiquidGlassGroup.
 */
val LocalLiquidGlassGroup = staticCompositionLocalOf<LiquidGroup?> { null }

/**
 * Container for liquid glass: every [liquidGlass] drawn inside the group's content
 * joins the group, which is provided through [LocalLiquidGlassGroup] and blends
 * members whose edges come within [spacing].
 */
@Composable
public fun LiquidGlassGroup(
    spacing: Dp = 0.dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Remembered so members and adaptation survive recomposition.
    val group = remember { LiquidGroup() }
    val density = LocalDensity.current
    // Follow spacing changes immediately.
    group.spacing = with(density) { spacing.toPx() }
    // Let the group's adaptation track its size, clarity and membership.
    LaunchedEffect(group) {
        val adaptation = group.adaptation
        // The lambdas read live group state; the effect runs once per group and is cancelled when
        // it leaves composition.
        adaptation.track({ group.minDimDp }, { group.clear }, { group.members.isNotEmpty() })
    }
    Box(
        modifier.onPlaced(group::place),
    ) {
        // The group's draw host, filling the box.
        Spacer(Modifier.matchParentSize().graphicsLayer {}.drawBehind { group.draw(this) })
        CompositionLocalProvider(LocalLiquidGlassGroup provides group, content = content)
    }
}
