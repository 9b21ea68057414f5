package org.melmevik.compose.host.controller

/**
 * Placement of the controller button-hint guide, or [Hidden].
 */
public enum class ControllerGuide { BottomLeft, BottomCenter, BottomRight, TopLeft, TopRight, Hidden }
