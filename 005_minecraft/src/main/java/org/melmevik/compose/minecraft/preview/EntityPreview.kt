/*
 * Declares a composable that takes a modifier and an EntityPreviewState.
 */
package org.melmevik.compose.minecraft.preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Modifier defaults to empty, so callers may pass only state.
 */
@Composable
fun EntityPreview(modifier: Modifier = Modifier, state: EntityPreviewState) {

}
