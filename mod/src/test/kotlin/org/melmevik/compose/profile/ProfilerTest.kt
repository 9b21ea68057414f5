/*
 * Runs four frames through FrameProfiler under a ProfilerCapture and follows one host's phase
 * times and counters into the captured frames, SummaryStats, the summary JSON and the Chrome
 * trace. reset runs after each test and clears both objects, because their state outlives a test.
 */
package org.melmevik.compose.profile

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ProfilerTest {
    @AfterTest
    fun reset() { FrameProfiler.reset(); ProfilerCapture.clear() }

    @Test
    fun capturedFramesCarryHostPhasesAndCountersIntoStatsAndExports() {
        FrameProfiler.trackRecompositions = false
        val host = FrameProfiler.host("tcore")
        assertTrue(ProfilerCapture.start(label = "t"), "a capture switches the profiler on")
        repeat(4) { i ->
            host.measure(ProfilePhase.Layout) { val t = System.nanoTime(); while (System.nanoTime() - t < 1_000_000) Unit }
            FrameProfiler.count(host, ProfileCounter.DrawOps, i + 1L)
            FrameProfiler.frameTime((i + 1) * 10_000_000L)
            FrameProfiler.endFrame()
        }
        val capture = ProfilerCapture.stop()!!
        assertEquals(false, FrameProfiler.enabled, "and off again when it stops")
        assertEquals(listOf(1L, 2L, 3L, 4L), capture.frames.map { it.host("tcore")!!.counter(ProfileCounter.DrawOps) })
        assertTrue(capture.frames.all { it.host("tcore")!!.phase(ProfilePhase.Layout) >= 1_000_000 })
        val stats = SummaryStats(capture)
        // There are 4 samples of 10, 20, 30 and 40 ms. The second field, 20 ms, is the p50 that
        // the JSON below prints as 20.000.
        assertEquals(PhaseStats(4, 20_000_000, 40_000_000, 40_000_000, 40_000_000), stats.frame)
        val h = stats.hosts.single { it.key == "tcore" }
        // The DrawOps counts 1 to 4 sum to 10 and peak at 4.
        assertEquals(10L, h.counterSums[ProfileCounter.DrawOps.ordinal])
        assertEquals(4L, h.counterMax[ProfileCounter.DrawOps.ordinal])
        val json = StringBuilder().also { ProfileExport.summaryJson(capture, it) }.toString()
        val trace = StringBuilder().also { ProfileExport.chromeTrace(capture, it) }.toString()
        assertTrue("\"frameTime\":{\"samples\":4,\"p50Ms\":20.000," in json, json)
        assertTrue("\"args\":{\"name\":\"tcore\"}" in trace && "\"name\":\"layout\"" in trace, trace)
    }
}
