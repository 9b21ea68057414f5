/*
 * Suspend job that forwards the requested visibility to the state's show method.
 */
package org.melmevik.compose.effect

import kotlinx.coroutines.CoroutineScope

internal class LiquidGlassVisibilityJob(private val state: LiquidGlassState, private val visible: Boolean) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.show(visible)
    }
}
