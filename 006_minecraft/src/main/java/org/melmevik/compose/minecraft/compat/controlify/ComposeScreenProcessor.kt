/*
 * Turns Controlify controller input into focus, key, back and scroll actions on a ComposeScreen,
 * and draws a button guide over it. Controlify calls the overridden handlers.
 * handleComponentNavigation moves Compose focus from the D-pad or navigation bindings, throttled
 * by the inherited holdRepeatHelper. handleButtons routes press, back and right-stick scroll,
 * letting the screen swallow press and back activity first. handleTabNavigation maps tab bindings
 * and trigger pulls to Next and Previous focus. The screen owns all focus and scroll state; this
 * class keeps only a fixed direction table and constants.
 */
package org.melmevik.compose.minecraft.compat.controlify

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.geometry.Offset
import dev.isxander.controlify.api.bind.InputBindingSupplier
import dev.isxander.controlify.bindings.ControlifyBindings
import dev.isxander.controlify.controller.ControllerEntity
import dev.isxander.controlify.controller.input.ControllerStateView
import dev.isxander.controlify.controller.input.GamepadInputs
import dev.isxander.controlify.screenop.ScreenProcessor
import dev.isxander.controlify.virtualmouse.VirtualMouseHandler
import java.util.Optional
import kotlin.math.abs
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.minecraft.screen.ComposeScreen

/**
 * Controller processor for a [ComposeScreen]. The press binding opens the controller keyboard or
 * falls back to an Enter key press, the back binding closes the screen; D-pad and sticks move the
 * focus ring and scroll the content.
 */
internal class ComposeScreenProcessor(screen: ComposeScreen) : ScreenProcessor<ComposeScreen>(screen) {
    /**
     * Pairs a navigation binding with the raw D-pad button that also triggers it, and the focus
     * direction both produce.
     */
    private class Direction(
        val binding: InputBindingSupplier,
        val dpad: class_2960,
        val focus: FocusDirection,
    )

    /**
     * Order matters: the navigation loop acts on the first held entry and then returns, so holding
     * up and left together moves focus Up only.
     */
    private val directions = listOf(
        Direction(ControlifyBindings.GUI_NAVI_UP, GamepadInputs.DPAD_UP_BUTTON, FocusDirection.Up),
        Direction(ControlifyBindings.GUI_NAVI_DOWN, GamepadInputs.DPAD_DOWN_BUTTON, FocusDirection.Down),
        Direction(ControlifyBindings.GUI_NAVI_LEFT, GamepadInputs.DPAD_LEFT_BUTTON, FocusDirection.Left),
        Direction(ControlifyBindings.GUI_NAVI_RIGHT, GamepadInputs.DPAD_RIGHT_BUTTON, FocusDirection.Right),
    )

    override fun handleComponentNavigation(controller: ControllerEntity) {
        /**
         * Without an input view there are no button states to compare, so navigation does nothing.
         */
        val input = controller.input().orElse(null) ?: return
        val now = input.stateNow()
        val then = input.stateThen()

        val canRepeat = this.holdRepeatHelper.canNavigate()

        // Either the navigation binding or the raw D-pad button counts as a press.
        for (direction in directions) {
            val binding = direction.binding.onOrNull(controller)
            val down = binding?.digitalNow() == true || now.isButtonDown(direction.dpad)
            if (!down) continue

            val wasDown = binding?.digitalPrev() == true || then.isButtonDown(direction.dpad)
            // A held direction waits for the repeat helper; returning here also stops any later
            // direction in the list from being checked.
            if (wasDown && !canRepeat) return

            // A fresh press restarts hold-repeat timing, so the repeat delay counts from this
            // press rather than from an earlier hold.
            if (!wasDown) this.holdRepeatHelper.reset()
            // Repeat timing advances and press outputs are notified only when focus actually
            // moved; a move that fails leaves the helper unchanged.
            if (screen.controllerMoveFocus(direction.focus)) {
                this.holdRepeatHelper.onNavigate()
                input.notifyGuiPressOutputsOfNavigate()
            }
            return
        }
    }

    override fun handleButtons(controller: ControllerEntity) {
        val pressBinding = ControlifyBindings.GUI_PRESS.on(controller)
        val backBinding = ControlifyBindings.GUI_BACK.on(controller)

        // The screen decides whether this press/back activity is swallowed; a swallowed press
        // neither opens the keyboard nor activates a target.
        val pressed = pressBinding.guiPressed().get()
        val backPressed = backBinding.guiPressed().get()
        // The screen gets true if either binding was pressed or is digitally held, and decides
        // whether to exclude this call's press and back handling.
        val pressExclude = screen
            .swallowControllerPress(
                pressed ||
                backPressed ||
                pressBinding.digitalNow() ||
                backBinding.digitalNow()
            )

        // Open the controller keyboard; falls back to a plain Enter only when there is nothing to open.
        if (!pressExclude && pressed) {
            // If tryOpen returns false, an Enter down followed by an Enter up is sent, which makes
            // one complete key press.
            if (!ComposeKeyboard.tryOpen(screen, controller)) {
                screen.controllerKey(GLFW.GLFW_KEY_ENTER, true)
                screen.controllerKey(GLFW.GLFW_KEY_ENTER, false)
            }
        }

        if (!pressExclude && backPressed) {
            // The clack sound and method_25419 run only when controllerBack returns false and
            // method_25422 is true.
            if (!screen.controllerBack() && screen.method_25422()) {
                playClackSound()
                screen.method_25419()
            }
        }

        // Scrolling runs on every call, even when press and back were swallowed.
        val scroll = stickScroll(controller)
        if (scroll != Offset.Zero) screen.controllerScroll(scroll * SCROLL_STEP)
    }

    override fun handleTabNavigation(controller: ControllerEntity) {
        val input = controller.input().orElse(null)
        // Triggers count only on a rising edge, and only when an input view exists; the bindings
        // work either way.
        val tabForward = ControlifyBindings.GUI_NEXT_TAB.on(controller).justPressed() ||
                (input != null && triggerPressed(input.stateNow(), input.stateThen(), GamepadInputs.RIGHT_TRIGGER_AXIS))
        val tabBackward = ControlifyBindings.GUI_PREV_TAB.on(controller).justPressed() ||
                (input != null && triggerPressed(input.stateNow(), input.stateThen(), GamepadInputs.LEFT_TRIGGER_AXIS))

        // If both directions fire in the same call, forward wins.
        when {
            tabForward -> screen.controllerMoveFocus(FocusDirection.Next)
            tabBackward -> screen.controllerMoveFocus(FocusDirection.Previous)
        }
    }

    override fun render(controller: ControllerEntity, graphics: class_332, tickDelta: Float, vmouse: Optional<VirtualMouseHandler>) {
        // The guide is hidden while a virtual mouse is present or when screen guides are turned
        // off.
        if (vmouse.isPresent || !controller.settings().generic.guide.showScreenGuides) return
        val font = class_310.method_1551().field_1772
        val guide = class_2561.method_43473()
            .method_10852(ControlifyBindings.GUI_PRESS.inputGlyph()).method_27693(" ").method_10852(SELECT).method_27693("   ")
            .method_10852(ControlifyBindings.GUI_BACK.inputGlyph()).method_27693(" ").method_10852(BACK).method_27693("   ")
            .method_10852(ControlifyBindings.GUI_SECONDARY_NAVI_DOWN.inputGlyph()).method_27693(" ").method_10852(SCROLL)
        graphics.method_51439(
            font,
            guide,
            GUIDE_MARGIN,
            screen.field_22790 - font.field_2000 - GUIDE_MARGIN,
            0xFFFFFFFF.toInt(),
            true
        )
    }

    /**
     * Rising edge across the threshold: 0.4 then 0.6 gives true, 0.6 then 0.7 gives false, so a
     * held trigger tabs once.
     */
    private fun triggerPressed(now: ControllerStateView, then: ControllerStateView, axis: class_2960): Boolean =
        now.getAxisState(axis) > TRIGGER_THRESHOLD && then.getAxisState(axis) <= TRIGGER_THRESHOLD

    private fun stickScroll(controller: ControllerEntity): Offset {
        val x = (ControlifyBindings.GUI_SECONDARY_NAVI_RIGHT.on(controller).analogueNow()
                - ControlifyBindings.GUI_SECONDARY_NAVI_LEFT.on(controller).analogueNow())
        val y = (ControlifyBindings.GUI_SECONDARY_NAVI_DOWN.on(controller).analogueNow()
                - ControlifyBindings.GUI_SECONDARY_NAVI_UP.on(controller).analogueNow())
        // Squaring keeps the sign but softens small deflections: 0.5 becomes 0.25, so with
        // SCROLL_STEP 60 the scroll is 15 per call, while a full 1.0 gives 60.
        return Offset(x * abs(x), y * abs(y))
    }

    private companion object {
        /**
         * SCROLL_STEP scales the curved stick value, and TRIGGER_THRESHOLD is the axis value a
         * trigger must cross to count as pressed.
         */
        const val SCROLL_STEP = 60f
        const val TRIGGER_THRESHOLD = 0.5f
        const val GUIDE_MARGIN = 4

        val SELECT: class_2561 = class_2561.method_48321("polycompose.controller.select", "Select")
        val BACK: class_2561 = class_2561.method_43471("gui.back")
        val SCROLL: class_2561 = class_2561.method_48321("polycompose.controller.scroll", "Scroll")
    }
}
