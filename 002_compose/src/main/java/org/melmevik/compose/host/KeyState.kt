package org.melmevik.compose.host

/** A key-event action: pressed, repeated or released. */
enum class KeyState { Pressed, Repeated, Released }
