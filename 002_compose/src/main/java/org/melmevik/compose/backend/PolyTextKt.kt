@file:JvmName("PolyTextKt")

package org.melmevik.compose.backend

import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.PolyTessellator
import java.text.BreakIterator

/** Placeholder character; skipped by [reversedClusters]. */
const val LIGATURE_PLACEHOLDER: Char = '\uFFFF'

private const val BOLD_SYNTHESIS_WEIGHT = 600
private const val FAKE_BOLD_MIN_SIZE: Float = 9f
private const val FAKE_BOLD_MAX_SIZE: Float = 36f
private const val FAKE_BOLD_MIN_SCALE: Float = 1.0f / 24.0f
private const val FAKE_BOLD_MAX_SCALE: Float = 1.0f / 32.0f

/**
 * Null and any other type share one fallback name.
 */
internal fun faceName(loaded: Any?): String = when (loaded) {
    is LoadedFace -> loaded.key
    is String -> loaded
    else -> "__default__"
}

internal fun reversedClusters(text: String): String {
    val breaks = BreakIterator.getCharacterInstance()
    breaks.setText(text)
    val out = StringBuilder(text.length)
    // Clusters are walked from the last boundary back to the first, but each cluster's code points
    // are copied forward, so combining sequences keep their order. Empty text gives an empty
    // string.
    var end = breaks.last()
    var start = breaks.previous()
    while (start != BreakIterator.DONE) {
        var i = start
        while (i < end) {
            val cp = text.codePointAt(i)
            // The ligature placeholder is left out of the reversed text.
            if (cp != 0xFFFF) out.appendCodePoint(Icu.mirror(cp))
            // Steps by whole code points, so surrogate pairs are never split.
            i += Character.charCount(cp)
        }
        end = start
        start = breaks.previous()
    }
    return out.toString()
}

/** Faux-bold width — the scale ramps linearly between the size anchors. */
internal fun fakeBoldWidth(size: Float): Float {
    // The scale falls from 1/24 at size 9 or below to 1/32 at size 36 or above. For size 22.5, t =
    // 0.5, the scale is about 0.03646, and the width is about 0.82.
    val t = ((size - FAKE_BOLD_MIN_SIZE) / (FAKE_BOLD_MAX_SIZE - FAKE_BOLD_MIN_SIZE))
        .coerceIn(0f, 1f)
    return size * (FAKE_BOLD_MIN_SCALE + (FAKE_BOLD_MAX_SCALE - FAKE_BOLD_MIN_SCALE) * t)
}

/** Unwraps [TextPass] wrappers down to the tessellator, if there is one. */
internal fun PolyRenderer.tessellatorOf(): PolyTessellator? {
    var r = this
    // Nested TextPass wrappers are all peeled off; the result is null if the innermost renderer is
    // not a PolyTessellator.
    while (r is TextPass) r = r.r
    return r as? PolyTessellator
}
