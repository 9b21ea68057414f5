/*
 * Suspend job that snaps the offset straight to an absolute target, unlike the drag job, which
 * adds a delta.
 */
package org.melmevik.compose.effect

import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope

internal class LiquidGlassTargetJob(private val state: LiquidGlassState, private val target: Offset) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.offsetAnim.snapTo(target)
    }
}
