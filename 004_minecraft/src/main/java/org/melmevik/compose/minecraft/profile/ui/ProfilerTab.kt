/*
 * Names the profiler screen's tabs, each with the label it displays.
 */
package org.melmevik.compose.minecraft.profile.ui

enum class ProfilerTab(val label: String) {
    Live("Live"),
    Frames("Frames"),
    Spikes("Spikes"),
    Captures("Captures"),
    Settings("Settings"),
}
