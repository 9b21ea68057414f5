package org.melmevik.compose.minecraft.canvas

private const val PROJECTION_NAME = "polycompose_poly_offscreen"

/** Frames to wait before disposing a closed offscreen target. */
private const val RELEASE_FRAMES = 2
