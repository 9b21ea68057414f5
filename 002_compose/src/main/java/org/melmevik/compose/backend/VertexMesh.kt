package org.melmevik.compose.backend

/** A triangulation of a vector shape: local-space positions (x/y pairs interleaved), a per-vertex color for solid fills, and per-vertex brush local-space
 * UVs for non-solid brushes. */
internal class VertexMesh(val positions: FloatArray, val colors: IntArray, val uvs: FloatArray, val indices: IntArray)
