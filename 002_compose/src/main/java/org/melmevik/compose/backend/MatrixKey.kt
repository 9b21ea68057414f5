/*
 * Wraps a float array so maps compare matrices by content, not identity.
 */
package org.melmevik.compose.backend

internal class MatrixKey(val values: FloatArray) {
    override fun equals(other: Any?) = other is MatrixKey && values.contentEquals(other.values)
    override fun hashCode() = values.contentHashCode()
}
