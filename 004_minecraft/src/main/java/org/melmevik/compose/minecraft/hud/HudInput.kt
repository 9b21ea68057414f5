package org.melmevik.compose.minecraft.hud

import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import org.lwjgl.input.Keyboard
import org.melmevik.compose.host.BackStack
import org.melmevik.compose.host.KeyState
import org.melmevik.compose.minecraft.platform.GameKeyRouter
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.screen.ComposeScreen
import java.util.Collections
import java.util.WeakHashMap

object HudInput {
    /**
     * Weakly held, so a scene that is never unregistered can still be collected. Always read and
     * written under its own lock.
     */
    private val scenes: MutableSet<HudInputTarget> =
        Collections.newSetFromMap(WeakHashMap())

    internal fun register(scene: HudInputTarget) {
        synchronized(scenes) { scenes.add(scene) }
    }

    internal fun unregister(scene: HudInputTarget) {
        synchronized(scenes) { scenes.remove(scene) }
    }

    // increasing stamp per layer draw; a higher one was drawn later, so it is on top
    private var drawSeq = 0L

    internal fun nextDrawSeq(): Long = ++drawSeq

    @JvmStatic
    val pointerAllowed: Boolean get() = HudPointer.inputAllowed()

    @JvmStatic
    val pointerX: Float
        get() = HudPointer.position().x * McWindow.guiWidth() / McWindow.windowWidth().coerceAtLeast(1)

    @JvmStatic
    val pointerY: Float
        get() = HudPointer.position().y * McWindow.guiHeight() / McWindow.windowHeight().coerceAtLeast(1)

    /** Who received each held button's press, so its release returns to the same targets. */
    private val presses = HashMap<Int, Press>()

    @JvmStatic
    fun consumeButton(button: Int, pressed: Boolean): Boolean =
        consumeLayerButton(button, pressed) || GameKeyRouter.consumeBelowButton(button, pressed)

    /** Releases [button] on the layers only, without the game-key fallback. */
    @JvmStatic
    fun releaseLayers(button: Int): Boolean {
        val mapped = pointerButtonOf(button) ?: return false
        // An unmapped button, or a release with no recorded press, returns false, so the game-key
        // fallback may take it.
        val held = presses.remove(button) ?: return false
        held.receivers.forEach { it.release(mapped) }
        // The release counts as consumed exactly when its press was.
        return held.consumed
    }

    /**
     * 2 maps to Tertiary and 3 to Secondary. Any other number, 0 included, gives null and never
     * reaches layers.
     */
    internal fun pointerButtonOf(button: Int): PointerButton? = when (button) {
        1 -> PointerButton.Primary
        2 -> PointerButton.Tertiary
        3 -> PointerButton.Secondary
        4 -> PointerButton.Back
        5 -> PointerButton.Forward
        else -> null
    }

    private fun consumeLayerButton(button: Int, pressed: Boolean): Boolean {
        val mapped = pointerButtonOf(button) ?: return false

        if (!pressed) {
            // a release goes back to whoever took the press
            return releaseLayers(button)
        }

        // re-Down without an Up (a screen change swallowed the release for us):
        // don't shoot the old presser an Up it no longer expects
        presses.remove(button)

        // [position] is read once for all layers
        val position = HudPointer.position()

        val receivers = ArrayList<HudInputTarget>(2)
        var consumed = false

        for (layer in topmostLayers()) {
            if (!layer.takingInput) {
                continue
            }

            val scene = layer.inputTarget ?: continue

            // A scene with several layers is offered the press once, at its topmost layer.
            if (receivers.contains(scene)) {
                continue
            }

            if (!scene.claims(layer, position)) {
                continue
            }

            receivers.add(scene)

            // unconsumed falls through, but still receives (and later releases) the press
            if (scene.press(mapped)) {
                consumed = true
                break
            }
        }

        // Also runs when nobody received the press, so a click on empty space unfocuses every text
        // field.
        releaseFocusOutside(receivers)

        // An unreceived press is not recorded, so its release falls through to the game-key
        // fallback.
        if (receivers.isNotEmpty()) presses[button] = Press(receivers, consumed)

        return consumed
    }

    // a text-focused scene that took no part in the press loses its focus
    private fun releaseFocusOutside(receivers: List<HudInputTarget>) {
        liveScenes().forEach { scene ->
            if (scene.textFocused && !receivers.contains(scene)) {
                scene.releaseFocus()
            }
        }
    }

    @JvmStatic
    fun consumeScroll(x: Double, y: Double): Boolean {
        if (x == 0.0 && y == 0.0) {
            return false
        }

        val position = HudPointer.position()

        // Shared scratch list; the finally clears it even after the early return.
        tried.clear()

        try {
            for (layer in topmostLayers()) {
                if (!layer.takingInput) {
                    continue
                }

                val scene = layer.inputTarget ?: continue

                if (scene in tried || !scene.claims(layer, position)) {
                    continue
                }

                tried.add(scene)
                if (scene.scroll(x, y)) {
                    return true
                }
            }
            return false
        } finally {
            tried.clear()
        }
    }

    private var escapeConsumed = false

    /** The scene that took each held key's press, so its release goes back there. */
    private val heldKeys = HashMap<Int, HudInputTarget>()

    @JvmStatic
    fun consumeKey(key: Int, state: KeyState): Boolean {
        // a release comes back to whichever scene took the press, even off the focused one
        if (state == KeyState.Released && key >= 0 && heldKeys.isNotEmpty()) {
            heldKeys.remove(key)?.let { owner ->
                // 41: Escape
                if (key != 41) owner.sendKey(HudKeys.key(KeyEventType.KeyUp, key))
                return true
            }
        }

        // a focused field takes typing before the host does; releases are only routed above
        (if (state == KeyState.Released) null else focusedScene())?.let { focused ->
            typeInto(focused, key, state)

            // remembered so the release reaches the same scene
            if (key >= 0) heldKeys[key] = focused

            return true
        }

        // with no field focused, only Escape is handled here
        if (key != 41) return false

        // Repeated and Released answer as the Pressed did
        return when (state) {
            KeyState.Pressed -> {
                // Kept so Repeated and Released give the same answer, and Released resets it.
                escapeConsumed = escapeClosesPopup()

                escapeConsumed
            }

            KeyState.Repeated -> escapeConsumed

            KeyState.Released -> escapeConsumed.also { escapeConsumed = false }
        }
    }

    /**
     * Forgets the keys held by [scene], sending it their key-up.
     */
    internal fun releaseHeldKeys(scene: HudInputTarget) {
        if (heldKeys.isEmpty()) return

        val iterator = heldKeys.entries.iterator()
        while (iterator.hasNext()) {
            val (key, owner) = iterator.next()
            if (owner === scene) {
                // Removing through the iterator keeps the loop valid while the map shrinks.
                iterator.remove()
                if (key != 41) scene.sendKey(HudKeys.key(KeyEventType.KeyUp, key))
            }
        }
    }

    private fun typeInto(scene: HudInputTarget, key: Int, state: KeyState) {
        if (key == 41) {
            // Escape only unfocuses the field
            if (state == KeyState.Pressed) scene.releaseFocus()

            return
        }

        if (key >= 0) scene.sendKey(HudKeys.key(KeyEventType.KeyDown, key))

        val typed = Keyboard.getEventCharacter()

        // A zero character means the event typed nothing.
        if (typed != Character.MIN_VALUE) HudKeys.typed(typed.code)?.let(scene::sendKey)
    }

    @JvmStatic
    fun consumeChar(codePoint: Int): Boolean {
        val focused = focusedScene() ?: return false

        HudKeys.typed(codePoint)?.let(focused::sendKey)

        return true
    }

    /**
     * With several focused scenes, the winner follows the weak set's iteration order.
     */
    private fun focusedScene(): HudInputTarget? = liveScenes().firstOrNull { it.textFocused && it.takingInput }

    private fun escapeClosesPopup(): Boolean {
        // a ComposeScreen handles Escape itself
        val screen = runCatching { McScreens.current() }.getOrNull()
        if (screen is ComposeScreen) return false

        if (!anyTakingInput(liveScenes())) return false

        return BackStack.dispatch()
    }

    private fun anyTakingInput(live: List<HudInputTarget>): Boolean {
        for (i in live.indices) {
            if (live[i].takingInput) return true
        }
        return false
    }

    // Reused scratch lists, so input handling doesn't allocate on every event.
    private val sceneBuffer = ArrayList<HudInputTarget>()

    // scenes already offered the current scroll
    private val tried = ArrayList<HudInputTarget>()

    /**
     * Returns the shared buffer, so its contents last only until the next call.
     */
    private fun liveScenes(): List<HudInputTarget> {
        sceneBuffer.clear()

        synchronized(scenes) { sceneBuffer.addAll(scenes) }

        return sceneBuffer
    }

    private val candidates = ArrayList<HudLayer>()

    /**
     * Descending drawSeq, so the layer drawn last comes first.
     */
    private val topmostFirst = Comparator<HudLayer> { a, b -> b.drawSeq.compareTo(a.drawSeq) }

    private fun topmostLayers(): List<HudLayer> {
        candidates.clear()

        liveScenes().forEach { it.collectLayers(candidates) }

        if (candidates.size > 1) {
            candidates.sortWith(topmostFirst)
        }

        return candidates
    }

    /** The scenes that took a press, and whether one of them consumed it. */
    private class Press(
        val receivers: List<HudInputTarget>,
        val consumed: Boolean,
    )
}
