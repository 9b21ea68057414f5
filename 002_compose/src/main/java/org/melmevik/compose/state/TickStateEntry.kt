package org.melmevik.compose.state

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import org.melmevik.compose.host.HostCallbacks

/**
 * One [rememberTickState] call's tracked value.
 *
 * The [state] holds what Compose sees. [committed] is the value we last handed to it, kept around so
 * we can tell when a new reading is actually different. Each sample reads the new value first; only
 * if it changed do we stash it in [pending] and mark [hasPending]. The owning registry's commit pass copies that into
 * [state] once, so many values changing in the same pass are published together.
 */
internal class TickStateEntry<T>(
    initial: T,
    private val policy: SnapshotMutationPolicy<T>,
    val cadence: TickCadence,
    private val read: State<() -> T>,
    /** The UI that owns this state, or null if it should always be tracked. See [rememberTickState]. */
    val activity: TickActivity?,
) {
    /**
     * Changing policy, cadence or activity builds a new entry; the effect that follows unregisters
     * the old one.
     */
    val state: MutableState<T> = mutableStateOf(initial, policy)

    /** The value [state] currently holds. */
    private var committed: T = initial

    /** The newest reading not yet copied into [state]. */
    private var pending: T? = null
    /**
     * A separate flag, because T may be nullable, so a null pending value can be a real reading.
     */
    private var hasPending = false

    /** Whether this entry is paused. */
    var dormant = false
        private set

    /**
     * Decides whether this entry should be sampled at all, pausing or unpausing it as the owning UI is hidden or shown.
     *
     * Returns `true` when it should be sampled. If this entry has no [activity], it is always sampled.
     * While the UI is hidden the entry stays paused and returns `false`.
     */
    fun awake(): Boolean {
        val activity = this.activity ?: return true
        if (activity.active) {
            wake()
            return true
        }
        // Guarded so the activity's count rises once per pause, not on every poll while the UI
        // stays hidden.
        if (!dormant) {
            dormant = true
            activity.dormant++
        }
        return false
    }

    /** Unpauses the entry, updating the paused count only if it was actually paused. */
    fun wake() {
        // Only a paused entry was counted, so only a paused entry may lower the activity's count.
        if (!dormant) return
        dormant = false
        activity?.let { it.dormant-- }
    }

    /**
     * Reads the value and stashes it if it changed, returning whether it did. Runs outside any snapshot, and
     * [commit] later updates the state. A disabled or failing read counts as unchanged.
     */
    fun sample(): Boolean {
        val reader = read.value

        // A disabled reader is not called at all.
        if (HostCallbacks.isDisabled(reader)) return false

        try {
            val next = reader()
            // Compared with the last published value, so a reading that returns to it is not
            // published again.
            if (policy.equivalent(committed, next)) return false

            pending = next
            hasPending = true
            return true
        } catch (t: Throwable) {
            HostCallbacks.failed(reader, "A tick state read", t)
            return false
        }
    }

    /** Publishes the sampled value to [state], if there is one. Called inside a mutable snapshot. */
    fun commit() {
        if (!hasPending) return
        // We checked hasPending just above, so this cast is safe.
        @Suppress("UNCHECKED_CAST") val next = pending as T
        state.value = next
        // Updated together with the state, so later samples compare against what Compose now
        // holds.
        committed = next
        pending = null
        hasPending = false
    }
}
