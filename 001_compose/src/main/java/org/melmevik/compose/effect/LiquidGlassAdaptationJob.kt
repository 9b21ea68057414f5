/*
 * Suspend job that starts the state's adaptation tracking, feeding it size, variant and appearance
 * as lambdas.
 */
package org.melmevik.compose.effect

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope

internal class LiquidGlassAdaptationJob(private val state: LiquidGlassState, private val variant: LiquidVariant) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val adaptation = state.adaptation
        // Size is the shorter side over density: width 300, height 600 and density 2 give 150.
        adaptation.track(
            { min(state.width, state.height) / state.density },
            { variant == LiquidVariant.Clear },
            { state.appear > 0f }
        )
    }
}
