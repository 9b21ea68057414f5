/*
 * Path effect that only carries a corner radius, with no logic.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.PathEffect

class CornerEffect(val radius: Float) : PathEffect
