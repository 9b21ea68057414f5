package org.melmevik.compose.minecraft.screen

import java.awt.Component

/**
 * Empty AWT [Component] used as a placeholder; nothing is ever drawn into it.
 */
internal object DummyComponent : Component()
