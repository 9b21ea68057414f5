/*
 * Routes pointer input into a HUD layer scene. Each frame, route() reads the HUD pointer position,
 * reports changes to the host, sends a Move only when the position changed, and runs the wheel's
 * per-frame work. stop() resets state and sends an Exit at the last position. scroll() and
 * button() forward host events and report whether the scene consumed them. lastPointer is shared
 * with the wheel through wheelPointer.
 */
package org.melmevik.compose.minecraft.hud

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.scene.ComposeScene
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.host.ComposeOptions
import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.host.SceneKind
import org.melmevik.compose.minecraft.screen.ComposeSceneContextImpl
import org.melmevik.compose.minecraft.screen.SceneWheel
import org.melmevik.compose.minecraft.screen.ScrollMath
import org.melmevik.compose.minecraft.screen.isKeyDown

internal class HudPointerRouter(private val options: ComposeOptions) {
    val wheel = SceneWheel(options, SceneKind.HudLayer)

    /**
     * Last position passed to options.onPointer; it starts as null, so the first real position is
     * always reported.
     */
    private var reported: Offset? = null

    var active = false
        private set

    private var lastPointer = Offset.Zero
    private var hasLastPointer = false
    /**
     * Reads lastPointer at call time, so the wheel sees the newest position.
     */
    private val wheelPointer: () -> Offset = { lastPointer }

    fun route(scene: ComposeScene, enabled: Boolean, density: Float) {
        if (!enabled) {
            stop(scene)
            return
        }
        // routerStarted fires only when moving from inactive to active, which pairs it with
        // routerStopped in stop().
        if (!active) {
            active = true
            HudPointer.routerStarted()
        }
        val position = HudPointer.position()
        HudPointer.pointerRouted(position)
        report(position)
        // hasLastPointer makes the first frame send a Move even when the position equals
        // Offset.Zero.
        if (!hasLastPointer || position != lastPointer) {
            lastPointer = position
            hasLastPointer = true
            scene.sendPointerEvent(PointerEventType.Move, position)
        }
        wheel.frame(scene, density, wheelPointer)
    }

    // Notifies the host only when the reported pointer changes; null means the pointer left the HUD.
    private fun report(position: Offset?) {
        if (position == this.reported) return
        this.reported = position
        // A throwing host callback is handed to HostCallbacks.failed, so it does not escape
        // routing.
        if (!HostCallbacks.isDisabled(options)) {
            try {
                options.onPointer(HudPointer, position)
            } catch (failure: Throwable) {
                HostCallbacks.failed(options, "ComposeOptions.onPointer", failure)
            }
        }
    }

    fun stop(scene: ComposeScene?) {
        wheel.stop()
        // The wheel is stopped on every call, but the rest runs once per activation.
        if (!active) return
        active = false
        HudPointer.routerStopped()
        report(null)
        val hadPointer = hasLastPointer
        hasLastPointer = false
        // With no scene, state is still reset but no events are sent.
        if (scene == null) return
        runCatching {
            scene.cancelPointerInput()
            if (hadPointer) {
                scene.sendPointerEvent(PointerEventType.Exit, lastPointer)
            }
            ComposeSceneContextImpl.resetPointerIcon()
        }
    }

    fun scroll(scene: ComposeScene, x: Double, y: Double): Boolean {
        // Either Shift key flags horizontal intent, and ScrollMath uses it to map notches to wheel
        // axes.
        val horizontal = isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT)
        val horizontalNotches = ScrollMath.notches(x)
        val verticalNotches = ScrollMath.notches(y)
        val wheelX = ScrollMath.horizontal(horizontal, horizontalNotches, verticalNotches)
        val wheelY = ScrollMath.vertical(horizontal, verticalNotches)
        val wheelDelta = Offset(x = wheelX, y = wheelY)
        val position = HudPointer.position()
        var sent = false
        // Returns true if the wheel queued the delta or the scene consumed the direct send.
        val queued = wheel.dispatch(position, wheelDelta, false) {
            lastPointer = position
            hasLastPointer = true
            scene.sendPointerEvent(PointerEventType.Move, position)
            sent = SceneWheel.send(scene, position, wheelDelta, false) in HudPointer.CONSUMED_RESULTS
        }
        return sent || queued
    }

    fun button(scene: ComposeScene, type: PointerEventType, button: PointerButton): Boolean {
        // A press ends any wheel activity before the button reaches the scene.
        if (type == PointerEventType.Press) wheel.stop()
        return scene.sendPointerEvent(type, HudPointer.position(), button = button) in HudPointer.CONSUMED_RESULTS
    }
}
