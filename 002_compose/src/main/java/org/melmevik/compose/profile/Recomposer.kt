package org.melmevik.compose.profile

/** A composable, the host it belongs to, and how many times it recomposed. */
data class Recomposer(val name: String, val host: String, val count: Int)
