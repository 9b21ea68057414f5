/*
 * Declares two file-private constants, eight and 0.6, for navigation use.
 */
package org.melmevik.compose.minecraft.compat.controlify

private const val MAX_FOCUS_ATTEMPTS = 8

private const val SAME_SPOT = 0.6f
