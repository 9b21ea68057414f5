@file:JvmName("ComposeOptionsKt")

package org.melmevik.compose.host

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The [ComposeOptions] of the enclosing display; [ComposeOptions.Default] where none is provided.
 */
internal val LocalComposeOptions: ProvidableCompositionLocal<ComposeOptions> =
    staticCompositionLocalOf { ComposeOptions.Default }
