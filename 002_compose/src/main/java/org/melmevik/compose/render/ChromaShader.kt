/*
 * Wraps a PolyColor as a PlatformShader that carries only that color.
 */
package org.melmevik.compose.render

import androidx.compose.ui.graphics.platform.PlatformShader

internal class ChromaShader(
  val color: PolyColor,
) : PlatformShader
