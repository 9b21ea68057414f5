package org.melmevik.compose.minecraft.platform

/**
 * A surface the glass blur can be used on, for capability checks against the backend.
 */
enum class GlassSurface { Screen, Hud }
