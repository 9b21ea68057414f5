@file:JvmName("ProfileCounterKt")

package org.melmevik.compose.profile

internal val COUNTERS: Array<ProfileCounter> = ProfileCounter.entries.toTypedArray()

/**
 * Seven counters, so each host row is 5 + 7 = 12 slots.
 */
internal val COUNTER_COUNT: Int = COUNTERS.size

// Five phase slots followed by one slot per counter.
internal val HOST_WIDTH: Int = 5 + COUNTER_COUNT
