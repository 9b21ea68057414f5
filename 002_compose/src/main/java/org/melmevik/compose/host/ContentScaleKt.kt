@file:JvmName("ContentScaleKt")

package org.melmevik.compose.host

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * The scale content is drawn at. Defaults to `1.0`.
 */
internal val LocalContentScale: ProvidableCompositionLocal<Float> = compositionLocalOf { 1f }
