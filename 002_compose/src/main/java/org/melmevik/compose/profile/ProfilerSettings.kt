package org.melmevik.compose.profile

import androidx.compose.runtime.internal.StabilityInferred
import org.apache.logging.log4j.LogManager

/**
 * Profiler preferences, stored as JSON.
 *
 * Loading and saving are pluggable rather than hard-wired, so a host wires up its own storage by assigning [loadHook]
 * and [saveHook]. Call [apply] after loading to push the values onto the running [FrameProfiler] and [ProfilerSpikes].
 */
@StabilityInferred(parameters = 1)
public object ProfilerSettings {
    private val LOGGER = LogManager.getLogger("PolyCompose/Profiler")

    @JvmField
    public var overlayVisible: Boolean = false
    @JvmField
    public var overlayExpanded: Boolean = false
    @JvmField
    public var overlayX: Float = -1f
    @JvmField
    public var overlayY: Float = -1f
    @JvmField
    public var graphs: Boolean = true
    @JvmField
    public var highlighter: Boolean = false
    @JvmField
    public var recompositions: Boolean = true
    @JvmField
    public var spikes: Boolean = false
    @JvmField
    public var spikeThresholdMs: Double = 8.0
    @JvmField
    public var historyFrames: Int = 3600

    /** Returns the settings JSON, or null when none is stored yet. */
    @JvmField
    public var loadHook: (() -> String?)? = null

    /** Stores the settings JSON. Throws on failure. */
    @JvmField
    public var saveHook: ((String) -> Unit)? = null

    /** Pushes the in-memory switches onto the running profiler. Call after loading. */
    @JvmStatic
    public fun apply() {
        FrameProfiler.historyFrames = historyFrames
        FrameProfiler.trackRecompositions = recompositions
        ProfilerSpikes.enabled = spikes
        ProfilerSpikes.thresholdMs = spikeThresholdMs
    }

    /** Loads saved settings through [loadHook]. Returns true when something was read. Missing or malformed values keep their defaults. */
    @JvmStatic
    public fun load(): Boolean {
        // No hook means nothing is stored, so load reports false and leaves every value untouched.
        val hook = loadHook ?: return false
        // A throwing hook is logged and treated like a null result: false is returned and the
        // current values are kept.
        val raw = runCatching(hook).onFailure {
            LOGGER.warn("Failed to read profiler settings", it)
        }.getOrNull() ?: return false

        // apply runs only after a successful parse. An object with no usable keys still counts as
        // read and pushes the current values.
        if (!read(raw)) return false
        apply()
        return true
    }

    /** Saves the current values through [saveHook]. Returns true on success. */
    @JvmStatic
    public fun save(): Boolean {
        val hook = saveHook ?: return false
        // Exceptions from the hook and from building the JSON are logged and turned into false
        // instead of propagating.
        return runCatching { hook(toJson()) }.onFailure {
            LOGGER.warn("Failed to write profiler settings", it)
        }.isSuccess
    }

    /** The settings as a JSON object, one key per line. */
    @JvmStatic
    public fun toJson(): String {
        val json = StringBuilder()
        json.append("{\n")
        entry(json, "overlayVisible", overlayVisible.toString())
        entry(json, "overlayExpanded", overlayExpanded.toString())
        entry(json, "overlayX", overlayX.toString())
        entry(json, "overlayY", overlayY.toString())
        entry(json, "graphs", graphs.toString())
        entry(json, "highlighter", highlighter.toString())
        entry(json, "recompositions", recompositions.toString())
        entry(json, "spikes", spikes.toString())
        entry(json, "spikeThresholdMs", spikeThresholdMs.toString())
        // The last entry gets no trailing comma, so the output stays valid JSON.
        entry(json, "historyFrames", historyFrames.toString(), last = true)
        json.append("}\n")
        return json.toString()
    }

    /** Applies saved values onto the in-memory settings. Returns false when the text is not a JSON object. Keys we don't recognise are ignored. */
    @JvmStatic
    public fun read(json: String): Boolean {
        val values = parseFlat(json) ?: run {
            LOGGER.warn("Ignoring malformed profiler settings")
            return false
        }

        // Strict parsing accepts only the exact lowercase "true" or "false". Anything else leaves
        // the field as it was.
        values["overlayVisible"]?.toBooleanStrictOrNull()?.let { overlayVisible = it }
        values["overlayExpanded"]?.toBooleanStrictOrNull()?.let { overlayExpanded = it }
        values["overlayX"]?.toFloatOrNull()?.let { overlayX = it }
        values["overlayY"]?.toFloatOrNull()?.let { overlayY = it }
        values["graphs"]?.toBooleanStrictOrNull()?.let { graphs = it }
        values["highlighter"]?.toBooleanStrictOrNull()?.let { highlighter = it }
        values["recompositions"]?.toBooleanStrictOrNull()?.let { recompositions = it }
        values["spikes"]?.toBooleanStrictOrNull()?.let { spikes = it }
        // A zero or negative threshold is ignored and the previous value is kept.
        values["spikeThresholdMs"]?.toDoubleOrNull()?.takeIf { it > 0.0 }?.let { spikeThresholdMs = it }
        // Out-of-range counts are clamped rather than rejected: 100 becomes 256 and 50000 becomes
        // 36000.
        values["historyFrames"]?.toIntOrNull()?.let { historyFrames = it.coerceIn(256, 36_000) }
        return true
    }

    private fun entry(json: StringBuilder, key: String, value: String, last: Boolean = false) {
        json.append("  \"").append(key).append("\": ").append(value)
        json.append(if (last) "\n" else ",\n")
    }

    /** Reads a flat `{"key": value, ...}` object into a string map. Returns null when [json] is not one. */
    private fun parseFlat(json: String): Map<String, String>? {
        val body = json.trim()
        // Surrounding whitespace is allowed, but any other text outside the braces rejects the
        // whole input.
        if (!body.startsWith("{") || !body.endsWith("}")) return null

        val values = HashMap<String, String>()
        for (part in body.substring(1, body.length - 1).split(',')) {
            // Blank parts come from "{}" or a trailing comma and are skipped, so an empty object
            // parses to an empty map.
            if (part.isBlank()) continue
            // Values here are numbers and booleans, so splitting on the first ':' is safe.
            val split = part.indexOf(':')
            // A single entry without a colon rejects the whole object, not just that entry.
            if (split < 0) return null
            // Quotes are stripped from keys and values alike, so a quoted "true" still reads as a
            // boolean. A repeated key keeps its last value.
            values[part.substring(0, split).trim().removeSurrounding("\"")] =
                part.substring(split + 1).trim().removeSurrounding("\"")
        }
        return values
    }
}
