package org.melmevik.compose.minecraft.compat.controlify

import dev.isxander.controlify.api.bind.InputBindingSupplier
import dev.isxander.controlify.bindings.ControlifyBindings
import dev.isxander.controlify.bindings.input.EmptyInput
import dev.isxander.controlify.controller.ControllerEntity
import java.util.EnumMap
import net.minecraft.class_2561
import org.melmevik.compose.host.controller.ControllerButton

/**
 * Maps Compose controller buttons to Controlify bindings: Controlify's own GUI bindings where one
 * is used, otherwise bindings registered under the `polycompose:` namespace.
 */
internal object ComposeGuiBindings {

    /**
     * X, Y and LEFT_STICK use Controlify's abstract action bindings; RIGHT_STICK, BACK and START
     * resolve only after registerAll.
     */
    val ACTION_BUTTONS: List<ControllerButton> = listOf(
        ControllerButton.X, ControllerButton.Y, ControllerButton.LEFT_STICK,
        ControllerButton.RIGHT_STICK, ControllerButton.BACK, ControllerButton.START,
    )

    /** The buttons a tab-switch (bumpers, triggers) can sit on. */
    val TAB_BUTTONS: List<ControllerButton> = listOf(
        ControllerButton.LEFT_BUMPER, ControllerButton.RIGHT_BUMPER,
        ControllerButton.LEFT_TRIGGER, ControllerButton.RIGHT_TRIGGER,
    )

    /**
     * Filled only by registerAll. A button with neither a built-in nor a registered binding has no
     * supplier.
     */
    private val registered = EnumMap<ControllerButton, InputBindingSupplier>(ControllerButton::class.java)

    fun registerAll() {
        // These must be registered before hasBinding, justPressed or glyph can report them.
        register(ControllerButton.LEFT_TRIGGER, "gui_left_trigger")
        register(ControllerButton.RIGHT_TRIGGER, "gui_right_trigger")
        register(ControllerButton.RIGHT_STICK, "gui_right_stick")
        register(ControllerButton.START, "gui_start")
        // BACK is unbound by default.
        register(ControllerButton.BACK, "gui_back", ControllerButton.NONE)
    }

    private fun register(
        button: ControllerButton,
        path: String,
        defaultButton: ControllerButton = button,
    ) {
        // A null result leaves the button unmapped, so hasBinding returns false for it.
        ControlifyActions.registerGuiBinding(
            "polycompose:$path", "polycompose.binding.$path", defaultButton,
        )?.let { registered[button] = it }
    }

    /** True when a Controlify binding exists for this button. */
    fun hasBinding(button: ControllerButton): Boolean = supplier(button) != null

    /**
     * False when there is no supplier or this controller has no binding for it.
     */
    fun justPressed(controller: ControllerEntity, button: ControllerButton): Boolean =
        supplier(button)?.onOrNull(controller)?.justPressed() == true

    /**
     * The text the bound button should render, or null when there is no binding or its bound input
     * is empty. Resolved live so a rebind updates immediately.
     */
    fun glyph(controller: ControllerEntity, button: ControllerButton): class_2561? {
        val supplier = supplier(button) ?: return null
        val binding = supplier.onOrNull(controller)
        // A null binding passes this check, and the supplier's glyph is still returned.
        if (binding?.boundInput() is EmptyInput) return null
        return supplier.inputGlyph()
    }

    /**
     * Built-in GUI bindings take precedence; the registry is consulted only for the remaining
     * buttons.
     */
    private fun supplier(button: ControllerButton): InputBindingSupplier? = when (button) {
        // Controlify's built-in GUI bindings.
        ControllerButton.A -> ControlifyBindings.GUI_PRESS
        ControllerButton.B -> ControlifyBindings.GUI_BACK
        ControllerButton.X -> ControlifyBindings.GUI_ABSTRACT_ACTION_1
        ControllerButton.Y -> ControlifyBindings.GUI_ABSTRACT_ACTION_2
        ControllerButton.LEFT_STICK -> ControlifyBindings.GUI_ABSTRACT_ACTION_3
        ControllerButton.LEFT_BUMPER -> ControlifyBindings.GUI_PREV_TAB
        ControllerButton.RIGHT_BUMPER -> ControlifyBindings.GUI_NEXT_TAB
        ControllerButton.DPAD_UP -> ControlifyBindings.GUI_NAVI_UP
        ControllerButton.DPAD_DOWN -> ControlifyBindings.GUI_NAVI_DOWN
        ControllerButton.DPAD_LEFT -> ControlifyBindings.GUI_NAVI_LEFT
        ControllerButton.DPAD_RIGHT -> ControlifyBindings.GUI_NAVI_RIGHT
        // Bindings registered in registerAll.
        else -> registered[button]
    }
}
