/*
 * Suspend job for one drag step: snaps the offset to its current value plus the delta after
 * resisted adjusts it.
 */
package org.melmevik.compose.effect

import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope

internal class LiquidGlassDragJob(private val state: LiquidGlassState, private val delta: Offset) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.offsetAnim.snapTo(state.offsetAnim.value + state.resisted(delta))
    }
}
