package org.melmevik.compose.minecraft.compat.controlify

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.scene.ComposeSceneFocusManager
import java.lang.reflect.Field

/**
 * Reflects the opaque scene focus owner to reach [FocusManager].
 */
internal object SceneFocus {
    /**
     * Looked up once; if the field is missing or cannot be opened this stays null, and every later
     * lookup returns null instead of throwing.
     */
    private val ownerField: Field? by lazy {
        runCatching {
            ComposeSceneFocusManager::class.java.getDeclaredField("focusOwner").apply { isAccessible = true }
        }.getOrNull()
    }

    /**
     * The [FocusManager] behind [manager], or `null`.
     */
    fun of(manager: ComposeSceneFocusManager): FocusManager? = runCatching {
        (ownerField?.get(manager) as? (() -> Any?))?.invoke() as? FocusManager
    }.getOrNull()
}
