package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.platform.PlatformScreenReader

/**
 * Screen reader state of a scene in the game window. The game window exposes no accessibility tree
 * to the system, so no screen reader reads the Compose UI and it is never active.
 */
internal class PlatformScreenReaderImpl : PlatformScreenReader {
    override val isActive: Boolean get() = false
}
