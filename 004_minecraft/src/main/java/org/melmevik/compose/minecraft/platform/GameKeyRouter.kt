package org.melmevik.compose.minecraft.platform

import java.util.BitSet
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.host.GameInputLayer
import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.host.KeyState
import org.melmevik.compose.minecraft.hud.HudInput

/**
 * Routes keys, mouse buttons and scroll events between game input layers and the fixed HUD input.
 *
 * Every event goes first to the [GameInputLayer]s above the HUD, then to [HudInput], then to the
 * layers below the HUD, stopping at the first one that consumes it. Layer order comes from
 * [GameInputOrder].
 *
 * A press that nobody consumed is remembered, so its matching release is passed through as well.
 */
object GameKeyRouter {
    /** Codes whose press was passed through; their release is passed through as well. */
    private val passedKeys = BitSet()
    /**
     * Same release tracking as passedKeys, for mouse buttons.
     */
    private val passedButtons = BitSet()
    /**
     * Keys currently held according to legacyKey, used to tell a first press from a repeat;
     * negative codes are never tracked.
     */
    private val legacyDown = BitSet()
    /** Key state computed by the last [legacyKey] call. */
    @JvmStatic
    var legacyKeyState: KeyState = KeyState.Released
        private set

    /** Whether the macos_input_fixes mod is loaded. */
    @JvmStatic
    val scrollAfterOthers: Boolean by lazy { LoadedMods.isLoaded("macos_input_fixes") }

    /**
     * Turns a legacy key signal into a [KeyState], telling a first press from a repeat by the keys
     * currently held down, and stores it in [legacyKeyState]. Does no routing.
     */
    @JvmStatic
    fun legacyKey(key: Int, pressed: Boolean, repeat: Boolean): KeyState = if (!pressed) {
        KeyState.Released.also { if (key >= 0) legacyDown.clear(key) }
    } else if (!repeat && (key < 0 || !legacyDown.get(key))) {
        KeyState.Pressed.also { if (key >= 0) legacyDown.set(key) }
    } else {
        KeyState.Repeated
    }.also { legacyKeyState = it }

    @JvmStatic
    fun consume(key: Int, state: KeyState): Boolean = settle(passedKeys, key, state == KeyState.Pressed, state == KeyState.Released, consumeKey(key, state))

    @JvmStatic
    fun consumeChar(codePoint: Int): Boolean = HudInput.consumeChar(codePoint)

    @JvmStatic
    fun consumeButton(button: Int, pressed: Boolean): Boolean = settle(passedButtons, button, pressed, !pressed, consumeAnyButton(button, pressed))

    /**
     * Runs after consumed is already computed, so a release still reaches every handler and only
     * its result is overridden. Negative codes are not tracked. Example: key 30 pressed and not
     * consumed sets bit 30; its release then returns false and clears the bit, even if a layer
     * consumed it.
     */
    private fun settle(passed: BitSet, code: Int, pressed: Boolean, released: Boolean, consumed: Boolean): Boolean {
        if (code < 0) return consumed
        if (pressed) {
            if (consumed) passed.clear(code) else passed.set(code)
        } else if (released && passed.get(code)) {
            // The press was passed through, so its release is passed through too.
            passed.clear(code)
            return false
        }
        return consumed
    }

    private fun consumeKey(key: Int, state: KeyState): Boolean {
        // With no game layers the HUD decides alone and no snapshot is built.
        if (ComposeHost.gameInput.isEmpty()) return HudInput.consumeKey(key, state)

        val snapshot = GameInputOrder.current()
        for (i in 0 until snapshot.size) if (snapshot.aboveHud(i) && snapshot.layers[i].let { !HostCallbacks.isDisabled(it) && runCatching { it.consumeKey(key, state) }.getOrElse { e -> HostCallbacks.failed(it, "GameInputLayer.consumeKey", e); false } }) return true
        if (HudInput.consumeKey(key, state)) return true

        // Read again after HudInput, so the below-HUD pass sees layers added, removed or reordered
        // while the earlier handlers ran.
        if (ComposeHost.gameInput.isEmpty()) return false
        val belowSnapshot = GameInputOrder.current()
        for (i in 0 until belowSnapshot.size) if (!belowSnapshot.aboveHud(i) && belowSnapshot.layers[i].let { !HostCallbacks.isDisabled(it) && runCatching { it.consumeKey(key, state) }.getOrElse { e -> HostCallbacks.failed(it, "GameInputLayer.consumeKey", e); false } }) return true
        return false
    }

    private fun consumeAnyButton(button: Int, pressed: Boolean): Boolean = if (pressed) {
        route(true) { pressButton(it, button, pressed) } || HudInput.consumeButton(button, pressed)
    } else {
        // Called first and without short-circuit, so the HUD always sees the release; its result
        // counts only once the above-HUD layers have answered.
        val hudOwnedRelease = HudInput.releaseLayers(button)
        val aboveRelease = route(true) { pressButton(it, button, pressed) }
        // Below-HUD layers see the release only if neither the above-HUD layers nor the HUD
        // claimed it.
        aboveRelease || hudOwnedRelease || consumeBelowButton(button, pressed)
    }

    @JvmStatic
    fun consumeBelowButton(button: Int, pressed: Boolean): Boolean = route(false) { pressButton(it, button, pressed) }

    @JvmStatic
    fun consumeScroll(x: Double, y: Double): Boolean =
        route(true) { scroll(it, x, y) } || HudInput.consumeScroll(x, y) || route(false) { scroll(it, x, y) }

    /** Passes a button event to [layer]; a disabled or failing layer does not consume it. */
    private fun pressButton(layer: GameInputLayer, button: Int, pressed: Boolean): Boolean =
        !HostCallbacks.isDisabled(layer) && runCatching { layer.consumeButton(button, pressed) }.getOrElse { e -> HostCallbacks.failed(layer, "GameInputLayer.consumeButton", e); false }

    /** Passes a scroll event to [layer]; a disabled or failing layer does not consume it. */
    private fun scroll(layer: GameInputLayer, x: Double, y: Double): Boolean =
        !HostCallbacks.isDisabled(layer) && runCatching { layer.consumeScroll(x, y) }.getOrElse { e -> HostCallbacks.failed(layer, "GameInputLayer.consumeScroll", e); false }

    /** Routes one event to the layers on the given side of the HUD tier, in snapshot order. */
    private inline fun route(above: Boolean, consume: (GameInputLayer) -> Boolean): Boolean {
        if (ComposeHost.gameInput.isEmpty()) return false
        val snapshot = GameInputOrder.current()
        for (i in 0 until snapshot.size) if (snapshot.aboveHud(i) == above && consume(snapshot.layers[i])) return true
        return false
    }
}
