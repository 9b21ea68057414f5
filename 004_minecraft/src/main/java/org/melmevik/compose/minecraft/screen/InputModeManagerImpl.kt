package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager

/**
 * [InputModeManager] for the headless scene. The mode is always [InputMode.Keyboard], and only
 * requests for that mode succeed.
 */
internal class InputModeManagerImpl : InputModeManager {
    /**
     * Fixed at Keyboard. A request for any other mode returns false and changes nothing.
     */
    override val inputMode: InputMode = InputMode.Keyboard

    @ExperimentalComposeUiApi
    override fun requestInputMode(inputMode: InputMode): Boolean = inputMode == InputMode.Keyboard
}
