package org.melmevik.compose.host

/** The kind of Compose scene a host creates: a full screen, or a HUD layer drawn over the game. */
enum class SceneKind {
    Screen,
    HudLayer,
}
