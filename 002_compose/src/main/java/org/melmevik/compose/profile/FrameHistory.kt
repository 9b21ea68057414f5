package org.melmevik.compose.profile

/**
 * A fixed ring of per-frame history. Per frame it stores a scalar row (end/frame/CPU nanos, the
 * flags, the unattributed count, and every counter) plus the [top] heaviest recompositions as
 * three parallel `ring * top` column arrays (count, name, host) filled by [offerTop]. [index] tags
 * each slot with the frame it owns (-1 empty); a slot carrying an older frame number is recycled
 * and reads as absent, so [has] is the only safe read guard. Writers reset a slot on [begin].
 */
class FrameHistory(val capacity: Int, val top: Int) {
    fun slot(frame: Long): Int = (frame % capacity).toInt()

    /** True when [frame] owns its slot and its rows are readable. */
    fun has(frame: Long): Boolean = frame > 0 && index[slot(frame)] == frame

    /**
     * -1 marks an empty slot. Frame numbers are positive, so no real frame can match it.
     */
    val index = LongArray(capacity) { -1L }
    val endNanos = LongArray(capacity)
    val frameNanos = LongArray(capacity)
    val cpuNanos = LongArray(capacity)
    val flags = IntArray(capacity)
    val unattributed = IntArray(capacity)
    val counters = LongArray(capacity * COUNTER_COUNT)
    val topName = IntArray(capacity * top)
    val topHost = IntArray(capacity * top)
    val topCount = IntArray(capacity * top)
    val topUsed = IntArray(capacity)

    /** Claim [frame]'s slot, resetting its flags, counts and counters, and return the ring slot to write. */
    fun begin(frame: Long): Int {
        val slot = slot(frame)
        // Timings and the top columns are not reset here. The writer must set the timings, and top
        // entries past [topUsed] hold stale data.
        index[slot] = frame
        flags[slot] = 0
        unattributed[slot] = 0
        topUsed[slot] = 0
        counters.fill(0, slot * COUNTER_COUNT, (slot + 1) * COUNTER_COUNT)
        return slot
    }

    /**
     * Offer one recompositions [count] to [slot]'s heaviest-N set, kept sorted by count descending.
     * When the set is full, the smallest entry is dropped unless [count] does not exceed it.
     */
    fun offerTop(slot: Int, host: Int, name: Int, count: Int) {
        val base = slot * top
        val used = topUsed[slot]
        // When the set is full, its last entry is the smallest. A count equal to it is rejected,
        // so earlier offers win ties. With top 3 and counts 9, 5, 2, offering 2 is ignored and
        // offering 6 gives 9, 6, 5.
        if (used == top && topCount[base + used - 1] >= count) {
            return
        }
        // The set grows by one until full. Once full, the last position is overwritten and the
        // smallest entry falls off.
        val n = if (used < top) used + 1 else top
        var j = n - 1
        // The strict comparison stops at equal counts, so a new entry lands after existing ones of
        // the same count.
        while (j > 0 && topCount[base + j - 1] < count) {
            topCount[base + j] = topCount[base + j - 1]
            topName[base + j] = topName[base + j - 1]
            topHost[base + j] = topHost[base + j - 1]
            j--
        }
        topCount[base + j] = count
        topName[base + j] = name
        topHost[base + j] = host
        topUsed[slot] = n
    }

    /**
     * Carry as many of the newest frames of [old] as fit here, so a resize keeps recent history.
     * When the new ring is smaller, only the newest frames that fit are kept.
     */
    fun adopt(old: FrameHistory, last: Long) {
        // This keeps the same window as [FrameColumns.adopt]: with last 10 and capacities 8 and 4,
        // frames 7 to 10.
        val first = maxOf(1L, last - minOf(old.capacity, capacity) + 1)
        for (frame in first..last) {
            if (!old.has(frame)) {
                continue
            }
            val slot = slot(frame)
            val o = old.slot(frame)
            index[slot] = frame
            endNanos[slot] = old.endNanos[o]
            frameNanos[slot] = old.frameNanos[o]
            cpuNanos[slot] = old.cpuNanos[o]
            flags[slot] = old.flags[o]
            unattributed[slot] = old.unattributed[o]
            topUsed[slot] = old.topUsed[o]
            old.counters.copyInto(counters, slot * COUNTER_COUNT, o * COUNTER_COUNT, (o + 1) * COUNTER_COUNT)
            old.topName.copyInto(topName, slot * top, o * top, (o + 1) * top)
            old.topHost.copyInto(topHost, slot * top, o * top, (o + 1) * top)
            old.topCount.copyInto(topCount, slot * top, o * top, (o + 1) * top)
        }
    }

    /** Empty every slot, without reallocating. */
    fun clear() {
        // Only the tags are reset. Old values stay in place but are hidden by [has] until [begin]
        // claims the slot again.
        index.fill(-1L)
    }

    companion object {
        /** A flags bit: the frame was a spike. */
        const val SPIKE = 1
    }
}
