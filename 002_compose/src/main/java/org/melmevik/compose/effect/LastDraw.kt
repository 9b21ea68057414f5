package org.melmevik.compose.effect

/** The [DrawKey] of the last draw together with the backdrop resolved for it. */
internal class LastDraw(val key: DrawKey, val resolved: ResolvedBackdrop)
