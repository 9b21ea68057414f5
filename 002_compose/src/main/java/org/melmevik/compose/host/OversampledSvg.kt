package org.melmevik.compose.host

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Size
import java.util.concurrent.ConcurrentHashMap

/** UI oversampling factor; 1 by default. */
val LocalUiOversample: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

private const val MAX_SVG_RASTERS = 256

// Access-ordered LRU cache bounded at MAX_SVG_RASTERS entries via removeEldestEntry; not synchronized.
internal val svgRasters = object : LinkedHashMap<String, Raster>(64, 0.75f, true) {
    // Runs after each insert, so the map never keeps more than 256 entries.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Raster>) = size > MAX_SVG_RASTERS
}

// Second LRU cache with the same bound.
internal val contentRasters = object : LinkedHashMap<String, Raster>(64, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Raster>) = size > MAX_SVG_RASTERS
}

// Cached SVG sizes by key.
internal val svgSizes = ConcurrentHashMap<String, Size>()

// Regexes for the root element and its width/height/viewBox attributes.
internal val svgRoot = Regex("<svg\\b[^>]*>")

/**
 * The leading whitespace keeps "stroke-width" from matching. Only plain numbers with an optional
 * px match: width="24px" yields 24, while "50%" yields null from svgAttr.
 */
private fun svgAttrRegex(name: String) = Regex("\\s$name\\s*=\\s*[\"']\\s*([0-9.]+)\\s*(px)?\\s*[\"']")

internal val svgWidth = svgAttrRegex("width")

internal val svgHeight = svgAttrRegex("height")

/**
 * This captures the whole value. svgSeparators then splits "0 0 24 24" or "0,0,24,24" into four
 * parts.
 */
internal val svgViewBox = Regex("viewBox\\s*=\\s*[\"']([^\"']+)[\"']")

internal val svgSeparators = Regex("[\\s,]+")

internal fun svgAttr(el: String, attr: Regex): Float? = attr.find(el)?.groupValues?.get(1)?.toFloatOrNull()
