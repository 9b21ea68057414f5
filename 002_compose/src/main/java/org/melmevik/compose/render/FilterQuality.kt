package org.melmevik.compose.render

/** How an image is sampled when drawn at another size: [None] takes the nearest texel, the others filter. */
enum class FilterQuality {
    None,
    Low,
    Medium,
    High,
}
