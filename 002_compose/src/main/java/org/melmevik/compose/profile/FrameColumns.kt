package org.melmevik.compose.profile

/**
 * A fixed ring of per-frame rows of [width] counters each, flat in one array ([values]`[slot * width
 * + column]`). The ring is indexed by `frame % capacity` and tagged with the frame that owns each
 * slot in [frameOf]; a slot carrying an older frame number is recycled and reads as absent.
 */
class FrameColumns(val capacity: Int, val width: Int) {
    /**
     * Every slot starts owned by NO_FRAME, so nothing reads as present until claimed; [has] also
     * rejects frames at or below zero.
     */
    val frameOf = LongArray(capacity) { NO_FRAME }
    val values = LongArray(capacity * width)

    /** The ring slot that holds [frame]. */
    fun slot(frame: Long): Int = (frame % capacity).toInt()

    /** True when [frame] owns its slot, so its columns are readable. */
    fun has(frame: Long): Boolean = frame > 0 && frameOf[slot(frame)] == frame

    /** The first column index of [frame]'s row. Meaningful only while [has] is true. */
    fun base(frame: Long): Int = slot(frame) * width

    /**
     * Claim [frame]'s slot for writing and return its first column index. Re-claiming the slot
     * already holding [frame] is a no-op, so a row is reset exactly once as it is first created.
     *
     * The row is filled with [fill], zero unless said otherwise, so a recycled slot never carries
     * the previous frame's numbers.
     */
    fun claim(frame: Long, fill: Long = 0): Int {
        val slot = slot(frame)
        val column = slot * width
        // A slot is only reset when another frame owns it, so repeated claims within one frame
        // keep the values already written.
        if (frameOf[slot] != frame) {
            frameOf[slot] = frame
            values.fill(fill, column, column + width)
        }
        return column
    }

    /** [column] of [frame], or [missing] when the frame is absent. */
    fun get(frame: Long, column: Int, missing: Long): Long =
        if (has(frame)) values[base(frame) + column] else missing

    /**
     * [count] consecutive frames from [first], pulling [column] out of each one's row into [out].
     * An absent frame reads as zero, and negative values are coerced to zero.
     */
    fun gather(first: Long, count: Int, column: Int, out: LongArray) {
        // The slot is advanced by hand and wrapped instead of taking a modulo per frame. With
        // capacity 4 and first 7, slots run 3, 0, 1.
        var slot = (first % capacity).toInt()
        var frame = first
        repeat(count) { i ->
            out[i] = if (frame > 0 && frameOf[slot] == frame) values[slot * width + column].coerceAtLeast(0) else 0
            frame++
            slot++
            if (slot == capacity) {
                slot = 0
            }
        }
    }

    /**
     * Carry the newest frames up to [last] out of [old], so a resize keeps the recent past rather
     * than discarding it. Every retained frame's columns move with it.
     */
    fun adopt(old: FrameColumns, last: Long) {
        // Only the last min(old, new) capacity frames can survive, never before frame 1. With last
        // 10, old capacity 8 and new capacity 4, frames 7 to 10 are carried.
        val first = maxOf(1L, last - minOf(old.capacity, capacity) + 1)
        for (frame in first..last) {
            if (!old.has(frame)) {
                continue
            }
            val slot = slot(frame)
            frameOf[slot] = frame
            // Whole rows are copied, including values that [gather] would coerce to zero.
            old.values.copyInto(values, slot * width, old.base(frame), old.base(frame) + width)
        }
    }

    /** Copy [frame]'s row into [out], returning false when the frame is absent. */
    fun copy(frame: Long, out: LongArray): Boolean {
        if (!has(frame)) {
            return false
        }
        values.copyInto(out, 0, base(frame), base(frame) + width)
        return true
    }

    companion object {
        /** The frame number a slot carries while nothing occupies it. A real frame never has it. */
        const val NO_FRAME = -1L
    }
}
