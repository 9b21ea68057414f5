/*
 * Path effect holding dash intervals and a phase, with no logic.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.PathEffect

class DashEffect(
    val intervals: FloatArray,
    val phase: Float
) : PathEffect
