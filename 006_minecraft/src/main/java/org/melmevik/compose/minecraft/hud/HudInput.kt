package org.melmevik.compose.minecraft.hud

import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.WeakHashMap
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.host.BackStack
import org.melmevik.compose.host.KeyState
import org.melmevik.compose.minecraft.platform.GameKeyRouter
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.screen.ComposeScreen

/**
 * Routes the game's raw input events to the registered [HudInputTarget]s.
 *
 * It asks only whether a scene *takes input*; scenes decide internally.
 */
public object HudInput {

    /** Registered input targets, held weakly. */
    private val scenes = Collections.newSetFromMap(WeakHashMap<HudInputTarget, Boolean>())

    /** Press-time receivers per button, so the release reaches the scenes that took the press. */
    private val presses = HashMap<Int, Press>()

    /**
     * Receivers are kept in the order the press reached them; consumed records whether one of them
     * returned true from press.
     */
    private class Press(val receivers: List<HudInputTarget>, val consumed: Boolean)

    /** Monotonic draw-order stamp for [HudLayer.drawSeq]. */
    private var drawSeq = 0L
    /**
     * Pre-increment, so the first stamp is 1 and a larger stamp means the layer was drawn later.
     */
    internal fun nextDrawSeq(): Long = ++drawSeq

    /** Topmost-first comparator for [topmostLayers]. */
    private val topmostFirst = Comparator<HudLayer> { a, b -> b.drawSeq.compareTo(a.drawSeq) }

    internal fun register(scene: HudInputTarget) { synchronized(scenes) { scenes += scene } }
    internal fun unregister(scene: HudInputTarget) { synchronized(scenes) { scenes -= scene } }

    /** Whether the pointer may interact with layers. */
    @JvmStatic
    public val pointerAllowed: Boolean get() = HudPointer.inputAllowed()

    /** Pointer x scaled from window to GUI coordinates. */
    @JvmStatic
    public val pointerX: Float get() = HudPointer.position().x * McWindow.guiWidth() / McWindow.windowWidth().coerceAtLeast(1)

    /** Pointer y in GUI coordinates (see [pointerX]). */
    @JvmStatic
    public val pointerY: Float get() = HudPointer.position().y * McWindow.guiHeight() / McWindow.windowHeight().coerceAtLeast(1)

    /**
     * Release a mouse [button] (`0` primary, `1` secondary, `2` middle, `3`/`4` back/forward) on the scenes
     * that received its press. Returns whether that press was consumed; `false` when no press was recorded.
     */
    @JvmStatic
    public fun releaseLayers(button: Int): Boolean {
        val pointerButton = HudInput.pointerButtonOf(button) ?: return false
        // Removing the entry means a second release of the same button finds nothing and returns
        // false.
        val press = presses.remove(button) ?: return false
        val receivers = press.receivers
        for (i in receivers.indices) receivers[i].release(pointerButton)
        return press.consumed
    }

    internal fun pointerButtonOf(button: Int): PointerButton? = when (button) {
        0 -> PointerButton.Primary
        1 -> PointerButton.Secondary
        2 -> PointerButton.Tertiary
        3 -> PointerButton.Back
        4 -> PointerButton.Forward
        else -> null
    }

    /** Offer a mouse-button event to the layers, topmost first, then to the game's key router. */
    @JvmStatic
    public fun consumeButton(button: Int, pressed: Boolean): Boolean =
        HudInput.consumeLayerButton(button, pressed) || GameKeyRouter.consumeBelowButton(button, pressed)

    private fun consumeLayerButton(button: Int, pressed: Boolean): Boolean {
        val pointerButton = HudInput.pointerButtonOf(button) ?: return false
        if (!pressed) return HudInput.releaseLayers(button)
        // A new press replaces any record still held for this button, for example after a missed
        // release.
        presses.remove(button)
        val position = HudPointer.position()
        val receivers = ArrayList<HudInputTarget>(2)
        var consumed = false
        for (layer in HudInput.topmostLayers()) {
            if (!layer.takingInput) continue
            val scene = layer.inputTarget ?: continue
            // A scene with several layers is offered the press once; claims decides whether the
            // pointer hits it.
            if (scene in receivers || !scene.claims(layer, position)) continue
            receivers.add(scene)
            // Stops at the first scene that consumes the press. Scenes passed before it still stay
            // in receivers, so they get the release too.
            if (scene.press(pointerButton)) {
                consumed = true
                break
            }
        }
        // Runs even when nothing was hit, so a press on empty space clears every focused scene.
        HudInput.releaseFocusOutside(receivers)
        // Nothing is recorded when no scene was hit, so the later release returns false and goes
        // on to the game router.
        if (receivers.isNotEmpty()) HudInput.presses[button] = Press(receivers, consumed)
        return consumed
    }

    /**
     * Clear keyboard focus on every scene that holds it once a press lands outside its receiver chain.
     */
    private fun releaseFocusOutside(receivers: List<HudInputTarget>) {
        for (scene in HudInput.liveScenes()) if (scene.textFocused && scene !in receivers) scene.releaseFocus()
    }

    /** Scenes already offered the current scroll. */
    private val tried = ArrayList<HudInputTarget>()

    /** Offer a scroll to the layers under the pointer, topmost first, until one consumes it. */
    @JvmStatic
    public fun consumeScroll(x: Double, y: Double): Boolean {
        // A zero scroll is never offered.
        if (x == 0.0 && y == 0.0) return false
        val position = HudPointer.position()
        tried.clear()
        try {
            for (layer in HudInput.topmostLayers()) {
                if (!layer.takingInput) continue
                val scene = layer.inputTarget ?: continue
                if (scene in tried || !scene.claims(layer, position)) continue
                tried.add(scene)
                if (scene.scroll(x, y)) return true
            }
            return false
        } finally {
            // The shared buffer is emptied on every exit path, including a throwing scroll, so it
            // holds no scenes between calls.
            tried.clear()
        }
    }

    /** The scene that consumed each held key's press, so its release routes back even once focus is gone. */
    private val heldKeys = HashMap<Int, HudInputTarget>()

    /**
     * Whether the held Escape's press was consumed, so its repeats and release answer the same.
     */
    private var escapeConsumed = false

    /** Offer a keyboard event (GLFW [key] code + [state]) to the focused scene when it takes input. */
    @JvmStatic
    public fun consumeKey(key: Int, state: KeyState): Boolean {
        // A key can unfocus (blur/deselect) mid-hold; route its release back to the scene that consumed the press.
        if (state == KeyState.Released && key >= 0 && heldKeys.isNotEmpty()) {
            val owner = heldKeys.remove(key)
            if (owner != null) {
                // Escape's press never sends a KeyDown (see typeInto), so no KeyUp is sent for it.
                // The release is still reported as consumed.
                if (key != GLFW.GLFW_KEY_ESCAPE) owner.sendKey(HudKeys.key(KeyEventType.KeyUp, key))
                return true
            }
        }
        // A release with no recorded owner never reaches the focused scene, because that scene did
        // not take the press.
        val scene = if (state == KeyState.Released) null else focusedScene()
        if (scene != null) {
            typeInto(scene, key, state)
            // Negative key codes are neither sent nor tracked.
            if (key >= 0) heldKeys[key] = scene
            return true
        }
        // Any key other than Escape with no focused scene is left to the game.
        if (key != GLFW.GLFW_KEY_ESCAPE) return false
        // Escape is consumed only when a scene takes input and the back stack handles it.
        // Latch at press so the repeats and the matching release answer the same.
        return when (state) {
            KeyState.Pressed -> {
                escapeConsumed = escapeClosesPopup()
                escapeConsumed
            }
            KeyState.Repeated -> escapeConsumed
            KeyState.Released -> { val c = escapeConsumed; escapeConsumed = false; c }
        }
    }

    /** Send a synthetic key-up for every key [scene] still holds and forget those keys. */
    internal fun releaseHeldKeys(scene: HudInputTarget) {
        if (heldKeys.isEmpty()) return
        val it = heldKeys.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            // Ownership is matched by identity.
            if (entry.value !== scene) continue
            it.remove()
            if (entry.key != GLFW.GLFW_KEY_ESCAPE) scene.sendKey(HudKeys.key(KeyEventType.KeyUp, entry.key))
        }
    }

    private fun typeInto(scene: HudInputTarget, key: Int, state: KeyState) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape only drops the focus, and only on its press.
            if (state == KeyState.Pressed) scene.releaseFocus()
            return
        }
        if (key >= 0) scene.sendKey(HudKeys.key(KeyEventType.KeyDown, key))
    }

    /** Offer a typed Unicode [codePoint] to the focused scene. */
    @JvmStatic
    public fun consumeChar(codePoint: Int): Boolean {
        val scene = focusedScene() ?: return false
        HudKeys.typed(codePoint)?.let { scene.sendKey(it) }
        return true
    }

    /**
     * When several scenes hold focus, the pick follows the set's iteration order.
     */
    private fun focusedScene(): HudInputTarget? = HudInput.liveScenes().firstOrNull { it.textFocused && it.takingInput }

    /** Whether Escape is handled by the back stack while a scene takes input. */
    private fun escapeClosesPopup(): Boolean {
        // An open compose screen handles Escape itself.
        if (runCatching { McScreens.current() }.getOrNull() is ComposeScreen) return false
        if (!HudInput.anyTakingInput(HudInput.liveScenes())) return false
        // Escape counts as consumed only if the back stack handles it.
        return BackStack.dispatch()
    }

    private fun anyTakingInput(live: List<HudInputTarget>): Boolean {
        for (i in live.indices) if (live[i].takingInput) return true
        return false
    }

    /**
     * The contents are copied under the lock so that callers iterate without holding it. The same
     * list is overwritten on the next call, so don't keep it.
     */
    private fun liveScenes(): List<HudInputTarget> {
        sceneBuffer.clear()
        synchronized(scenes) { for (s in scenes) sceneBuffer.add(s) }
        return sceneBuffer
    }

    /** Buffers reused across calls. */
    private val sceneBuffer = ArrayList<HudInputTarget>()
    private val candidates = ArrayList<HudLayer>()

    /**
     * Every live scene's recorded layers in a single global topmost-first draw order, so an item in
     * one HUD correctly yields to a layer drawn later in another.
     */
    private fun topmostLayers(): List<HudLayer> {
        candidates.clear()
        for (scene in HudInput.liveScenes()) scene.collectLayers(candidates)
        // The highest drawSeq comes first, so a layer drawn last in any scene is offered input
        // before layers under it.
        if (candidates.size > 1) candidates.sortWith(HudInput.topmostFirst)
        return candidates
    }
}
