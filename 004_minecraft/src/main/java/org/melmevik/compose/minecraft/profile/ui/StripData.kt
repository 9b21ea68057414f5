package org.melmevik.compose.minecraft.profile.ui

/**
 * Strip-chart data: the totals and a matching spike mask.
 */
internal class StripData(val totals: LongArray, val spikes: BooleanArray)
