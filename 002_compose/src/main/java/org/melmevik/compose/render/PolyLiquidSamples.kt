package org.melmevik.compose.render

/**
 * Registry for backdrop sampling requests.
 * Entries are removed at [release].
 */
public object PolyLiquidSamples {

    private class Slot {
        var requestedAt = 0L
        var sampledAt = 0L
        var pixels: IntArray? = null
        var version = 0
    }

    private val slots = HashMap<Int, Slot>()

    private const val WANTED_NANOS = 1_000_000_000L // demand lapses after ~1s unseen
    private const val INTERVAL_NANOS = 250_000_000L // ~4Hz at most

    /**
     * True if [id] wants a backdrop upload this frame. Grants at most once per
     * interval after the first sample; false once demand lapses or if just sampled.
     */
    public fun due(id: Int): Boolean = synchronized(slots) {
        val slot = slots[id] ?: return false
        val now = System.nanoTime()
        // A slot whose request was not refreshed within the window stays registered until release
        // but is never due.
        if (now - slot.requestedAt > WANTED_NANOS) return false
        // Version 0 means nothing was published yet, so every call grants until the first publish;
        // only then is the interval enforced.
        if (slot.version != 0 && now - slot.sampledAt < INTERVAL_NANOS) return false
        slot.sampledAt = now
        true
    }

    /**
     * Publish a freshly sampled ARGB backdrop for [id].
     * Ignored if [id] is not registered.
     */
    public fun publish(id: Int, argb: IntArray) {
        synchronized(slots) {
            val slot = slots[id] ?: return
            // Stored without copying; later readers get this same array.
            slot.pixels = argb
            slot.version++
        }
    }

    internal fun request(id: Int) {
        // The first request creates the slot; later ones only refresh its timestamp.
        synchronized(slots) { slots.getOrPut(id, ::Slot).requestedAt = System.nanoTime() }
    }

    internal fun version(id: Int): Int = synchronized(slots) { slots[id]?.version ?: 0 }
    internal fun pixels(id: Int): IntArray? = synchronized(slots) { slots[id]?.pixels }
    internal fun release(id: Int) { synchronized(slots) { slots.remove(id) } }
}
