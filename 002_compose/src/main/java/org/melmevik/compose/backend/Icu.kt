/*
 * Wraps ICU for Arabic shaping and bracket mirroring. Each feature is probed once at load and
 * falls back to passing input through if the probe fails.
 */
package org.melmevik.compose.backend

import com.ibm.icu.lang.UCharacter
import com.ibm.icu.text.ArabicShaping

internal object Icu {
    /**
     * This is null if construction throws, in which case shape returns its input unchanged.
     */
    private val shaping: ArabicShaping? = runCatching {
        ArabicShaping(9)
    }.getOrNull()

    /**
     * Mirroring is enabled only when the probe maps '(' to ')'.
     */
    private val mirroring: Boolean = runCatching { UCharacter.getMirror('('.code) == ')'.code }.getOrDefault(false)

    fun shape(text: String): String {
        val s = shaping ?: return text
        if (text.none { it in '\u0600'..'\u08FF' }) return text
        val r = try { s.shape(text) } catch (e: Exception) { return text }
        // Characters can be compared by index only when the lengths match.
        if (r.length != text.length || ' ' !in r) return r
        // Spaces that the shaper put where the input had none are marked with U+FFFF
        val chars = r.toCharArray()
        for (i in chars.indices) if (chars[i] == ' ' && text[i] != ' ') chars[i] = '\uFFFF'
        return String(chars)
    }

    fun mirror(cp: Int): Int = if (mirroring) UCharacter.getMirror(cp) else cp
}
