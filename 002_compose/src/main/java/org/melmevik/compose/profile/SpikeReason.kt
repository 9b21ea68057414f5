package org.melmevik.compose.profile

/**
 * Why a frame qualified as a spike. [HostTime] means a single host's time spiked; [FrameTime] means
 * the whole-frame time spiked.
 */
enum class SpikeReason { HostTime, FrameTime }
