/*
 * Holds a process-wide insertion-ordered string map seeded with the library version and some JVM
 * properties. put, remove and snapshot all lock on the map, and snapshot returns a copy.
 */
package org.melmevik.compose.profile

import java.util.LinkedHashMap

/** Key/value context included in capture snapshots. */
public object ProfileEnvironment {

    /**
     * Exposed key constant; this object never uses it itself.
     */
    public const val EFFECT_GPU_TIMING_KEY: String = "effectGpuTiming"

    private val values = LinkedHashMap<String, String>()

    init {
        // Library version, or "dev" when not running from a packaged jar.
        @Suppress("KotlinConstantConditions")
        val version = ProfileEnvironment::class.java.`package`?.implementationVersion ?: "dev"
        this.values["polycompose.core"] = version

        for (key in listOf("java.version", "java.vendor", "os.name", "os.arch")) {
            val value = System.getProperty(key)
            // Absent properties are skipped rather than stored as null.
            if (value != null) this.values[key] = value
        }
    }

    @JvmStatic
    public fun put(key: String, value: String) {
        synchronized(this.values) { this.values[key] = value }
    }

    @JvmStatic
    public fun remove(key: String) {
        synchronized(this.values) { this.values.remove(key) }
    }

    @JvmStatic
    public fun snapshot(): Map<String, String> = synchronized(this.values) {
        val out = LinkedHashMap(this.values)
        // Core count and GPU timing are added per snapshot, overriding any stored keys of those
        // names.
        out["cpu.cores"] = Runtime.getRuntime().availableProcessors().toString()
        out["gpuTiming"] = FrameProfiler.gpuTiming.name
        out
    }
}
