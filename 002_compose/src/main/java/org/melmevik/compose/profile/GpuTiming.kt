package org.melmevik.compose.profile

/** Whether true GPU time is measurable on this platform. */
public enum class GpuTiming { Unknown, Available, Unavailable }
