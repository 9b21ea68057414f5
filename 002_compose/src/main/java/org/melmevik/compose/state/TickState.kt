package org.melmevik.compose.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.structuralEqualityPolicy

/**
 * Supplies the [TickActivity] for [rememberTickState] calls in this composition, or null when
 * their states should always be sampled.
 */
public val LocalTickActivity: ProvidableCompositionLocal<TickActivity?> = staticCompositionLocalOf { null }

/**
 * Returns a [State] that re-reads [read] on a per-tick or per-frame cadence rather than relying on snapshot reads.
 *
 * Use this for values the snapshot system can't watch (reflection, counters, polled values).
 *
 * When a [TickActivity] is provided through [LocalTickActivity], the read is paused while that activity
 * isn't active. Without one, the state is sampled on every pass of its [cadence] for as long as it is in
 * the composition.
 *
 * @param policy Measures equality of samples so unchanged values don't cause recomposition.
 * @param cadence When the value is re-read (default [TickCadence.Tick]).
 * @param read Produces the current value. Must be a non-composable function.
 */
@Composable
public fun <T> rememberTickState(
    policy: SnapshotMutationPolicy<T> = structuralEqualityPolicy(),
    cadence: TickCadence = TickCadence.Tick,
    read: () -> T
): State<T> {
    // rememberUpdatedState: the entry polls `currentRead`, and the remember keys below exclude `read`, so
    // swapping in a new lambda must not retire a registered entry. `read` may be a non-@Stable lambda class
    // capturing mutable state, so keying on it would rebuild the entry every recomposition.
    val currentRead = rememberUpdatedState(read)

    // The owning activity, or null if the state is always sampled.
    val activity = LocalTickActivity.current

    // The first value is read here, during composition, so the state has a value before any tick
    // or frame runs.
    val entry = remember(policy, cadence, activity) {
        TickStateEntry(read(), policy, cadence, currentRead, activity)
    }

    // Registering inside the effect means a composition dropped before it applies never registers
    // the entry.
    DisposableEffect(entry) {
        TickStates.register(entry)
        onDispose { TickStates.unregister(entry) }
    }

    // The same state object is returned across recompositions until the entry is rebuilt.
    return entry.state
}
