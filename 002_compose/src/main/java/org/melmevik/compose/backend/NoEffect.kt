package org.melmevik.compose.backend

import androidx.compose.ui.graphics.platform.PlatformRenderEffect

/** A render effect that changes nothing. */
internal object NoEffect : PlatformRenderEffect
