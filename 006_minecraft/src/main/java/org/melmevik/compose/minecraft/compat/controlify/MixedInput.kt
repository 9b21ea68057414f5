package org.melmevik.compose.minecraft.compat.controlify

import androidx.compose.runtime.internal.StabilityInferred
import dev.isxander.controlify.Controlify
import dev.isxander.controlify.InputMode
import dev.isxander.controlify.api.ControlifyApi
import dev.isxander.controlify.controller.ControllerEntity
import dev.isxander.controlify.controller.input.ControllerStateView
import net.minecraft.class_310
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.host.GameInputLayer
import org.melmevik.compose.host.KeyState
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.platform.McWindow
import kotlin.math.abs
import kotlin.math.sign

/**
 * Arbitrates between keyboard+mouse and the controller in [InputMode.MIXED].
 *
 * Key presses, mouse clicks, scrolls and cursor motion report keyboard+mouse; fresh controller
 * input reports the controller. While the virtual mouse is on, pointer events only count once the
 * controller has been quiet for [GRACE_TICKS] ticks.
 */
@StabilityInferred(parameters = 1)
object MixedInput : GameInputLayer {
    /** Quiet controller ticks after which the pointer counts as the user's own. */
    private const val GRACE_TICKS = 10

    /** Stick displacement that counts as the user on the stick rather than at rest. */
    private const val AXIS_THRESHOLD = 0.1f

    private var mode: InputMode = InputMode.KEYBOARD_MOUSE
    private var observer: AutoCloseable? = null
    private var quietTicks = 0
    private var cursorX = Double.NaN
    private var cursorY = Double.NaN
    private var screen: Any? = null
    private var tracked: ControllerEntity? = null
    private var held: HashSet<Any> = HashSet()

    override val order = Int.MAX_VALUE

    override fun consumeKey(
        key: Int,
        state: KeyState,
    ): Boolean {
        if (state == KeyState.Pressed) usedKeyboardMouse()
        // Input is only observed, never consumed, so it still reaches every other layer.
        return false
    }

    override fun consumeButton(
        button: Int,
        pressed: Boolean,
    ): Boolean {
        // Only presses switch modes; releases are ignored.
        if (pressed && pointerIsReal()) usedKeyboardMouse()
        return false
    }

    override fun consumeScroll(
        x: Double,
        y: Double,
    ): Boolean {
        if (pointerIsReal()) usedKeyboardMouse()
        return false
    }

    /** Entering MIXED registers this input layer; leaving it removes it. */
    fun onModeChanged(mode: InputMode) {
        this.mode = mode
        Controllers.reportActive(mode.isController())
        if (mode == InputMode.MIXED) {
            // Resetting here means a controller or cursor seen before entering MIXED cannot count
            // as fresh input.
            quietTicks = 0
            tracked = null
            rebaseCursor()
            // Guards against registering the layer twice when MIXED is reported again.
            if (observer == null) observer = ComposeHost.addGameInput(this)
        } else {
            observer?.close()
            observer = null
        }
    }

    /**
     * Once per controller tick. Only inputs that were not active on the previous tick count as a
     * press; axes are measured from their resting value.
     */
    fun onControllerUpdate(controller: ControllerEntity) {
        if (mode != InputMode.MIXED) return
        // Only the current controller counts.
        if (ControlifyApi.get().getCurrentController().orElse(null) !== controller) return
        val state = controller.input().map { it.stateNow() }.orElse(null)
        // Nothing counts as active while the window is unfocused.
        val active = if (state != null && McWindow.isActive()) activeInputs(state) else hashSetOf()
        // A press needs the same controller as last tick. With held {A} and active {A, B}, B is
        // new, so it counts. Right after a reset or a controller switch, the tick only records
        // what is held.
        val pressed = tracked === controller && active.any { it !in held }
        tracked = controller
        held = active
        if (active.isNotEmpty()) {
            quietTicks = 0
        } else if (quietTicks < GRACE_TICKS) {
            quietTicks++
        }
        // Moving signal stores only *after* read; the cursor is re-baselined on screen change.
        val moved = cursorMoved()
        // A controller press wins over cursor motion in the same tick.
        when {
            pressed -> Controllers.reportActive(true)
            moved && pointerIsReal() -> usedKeyboardMouse()
        }
    }

    /** Reports the controller as active while in [InputMode.MIXED]. */
    fun usedController() {
        if (mode == InputMode.MIXED) Controllers.reportActive(true)
    }

    private fun activeInputs(state: ControllerStateView): HashSet<Any> {
        val active = HashSet<Any>()
        for (button in state.buttons) {
            if (state.isButtonDown(button)) active += button
        }
        for (axis in state.axes) {
            val offset = state.getAxisState(axis) - state.getAxisResting(axis)
            // The sign is part of the entry, so flipping the stick from one side to the other
            // counts as new input. With resting 0 and state 0.3, the offset 0.3 exceeds 0.1,
            // giving (axis, 1.0).
            if (abs(offset) > AXIS_THRESHOLD) active += axis to sign(offset)
        }
        return active
    }

    private fun usedKeyboardMouse() {
        if (mode == InputMode.MIXED) Controllers.reportActive(false)
    }

    // With the virtual mouse on, the pointer only counts once the controller has been quiet.
    private fun pointerIsReal() = quietTicks >= GRACE_TICKS || !Controlify.instance().virtualMouseHandler().isVirtualMouseEnabled

    // No baseline means the first call primes it.
    private fun cursorMoved(): Boolean {
        val current = McScreens.current()
        val mouse = class_310.method_1551().field_1729
        val x = mouse.method_1603()
        val y = mouse.method_1604()
        // The isNaN check is needed because x != NaN is always true. A screen change also never
        // counts as motion.
        val moved = current === screen && !cursorX.isNaN() && (x != cursorX || y != cursorY)
        screen = current
        cursorX = x
        cursorY = y
        return moved
    }

    private fun rebaseCursor() {
        screen = McScreens.current()
        cursorX = Double.NaN
        cursorY = Double.NaN
    }
}
