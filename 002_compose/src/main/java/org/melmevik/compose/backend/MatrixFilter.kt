/*
 * Platform color filter holding a Compose ColorMatrix and nothing else.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.platform.PlatformColorFilter

class MatrixFilter(val matrix: ColorMatrix) : PlatformColorFilter()
