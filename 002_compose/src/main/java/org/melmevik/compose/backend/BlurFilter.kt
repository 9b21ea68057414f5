package org.melmevik.compose.backend

import androidx.compose.ui.graphics.platform.PlatformBlurFilter

/** A paint blur of [radius] pixels. */
internal class BlurFilter(val radius: Float) : PlatformBlurFilter()
