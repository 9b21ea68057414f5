package org.melmevik.compose.state

import androidx.compose.runtime.snapshots.Snapshot

/**
 * The shared registry behind [rememberTickState].
 *
 * Two lists, one per cadence: each hook walks only the list for its own cadence.
 */
public object TickStates {
    private val tickEntries = ArrayList<TickStateEntry<*>>()
    private val frameEntries = ArrayList<TickStateEntry<*>>()

    /** Called once per client tick. See [poll] */
    @JvmStatic
    public fun onClientTick() {
        poll(tickEntries)
    }

    /** Called once per rendered frame. See [poll] */
    @JvmStatic
    public fun onFrame() {
        poll(frameEntries)
    }

    internal fun register(entry: TickStateEntry<*>) {
        entries(entry.cadence).add(entry)
    }

    internal fun unregister(entry: TickStateEntry<*>) {
        // Waking after removal gives back a paused entry's count, or resume would keep scanning
        // for an entry no longer registered.
        entries(entry.cadence).remove(entry)
        // Keep the owning activity's paused count correct once the entry is gone.
        entry.wake()
    }

    private fun entries(cadence: TickCadence): ArrayList<TickStateEntry<*>> =
        if (cadence == TickCadence.Tick) tickEntries else frameEntries

    /**
     * Brings back the values of a [TickActivity] that is shown again: every paused entry it owns is woken and
     * read right away, and any changes are published in one mutable snapshot.
     */
    internal fun resume(activity: TickActivity) {
        var resumed = sampleDormant(tickEntries, activity)
        // The call sits before `||` so the frame list is always scanned, even when the tick list
        // already changed.
        resumed = sampleDormant(frameEntries, activity) || resumed
        // Both lists are committed because a resumed activity may own entries of either cadence.
        if (resumed) Snapshot.withMutableSnapshot { commitAll(tickEntries); commitAll(frameEntries) }
    }

    /**
     * Wakes every dormant entry owned by [activity] and samples it, reporting whether any of the readings changed.
     */
    private fun sampleDormant(entries: ArrayList<TickStateEntry<*>>, activity: TickActivity): Boolean {
        var changed = false
        for (i in entries.indices) {
            val entry = entries[i]
            if (entry.activity !== activity || !entry.dormant) continue
            entry.wake()
            // sample() comes first so short-circuiting never skips it.
            changed = entry.sample() || changed
        }
        return changed
    }

    private fun commitAll(entries: ArrayList<TickStateEntry<*>>) {
        for (i in entries.indices) entries[i].commit()
    }

    /**
     * Samples every awake entry in the given bucket, then publishes whatever changed. Sampling happens outside any
     * snapshot; only the commit, which writes the `MutableState`s, is gathered into a single snapshot. Entries whose
     * UI isn't showing are paused and not sampled.
     */
    private fun poll(entries: ArrayList<TickStateEntry<*>>) {
        if (entries.isEmpty()) return

        var changed = false
        for (i in entries.indices) {
            val entry = entries[i]
            // sample() sits before `||` so every awake entry is read even after an earlier one
            // changed.
            if (entry.awake()) changed = entry.sample() || changed
        }
        // No snapshot is opened when nothing changed.
        if (!changed) return

        // One snapshot for the whole batch, so all changes are applied together.
        Snapshot.withMutableSnapshot { commitAll(entries) }
    }
}
