/*
 * Suspend job that animates the glass offset back to zero through the state.
 */
package org.melmevik.compose.effect

import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope

internal class LiquidGlassResetJob(private val state: LiquidGlassState) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.animateOffsetTo(Offset.Zero)
    }
}
