/*
 * Names a loaded font face; equality compares key, weight and italic.
 */
package org.melmevik.compose.backend

data class LoadedFace(val key: String, val weight: Int, val italic: Boolean)
