package org.melmevik.compose.minecraft.compat.controlify

import java.util.concurrent.CopyOnWriteArrayList
import org.melmevik.compose.host.HostCallbacks

/**
 * A controller input with press listeners. The bridge polls watched actions and fires the
 * [onPress] listeners on the press edge.
 */
class ControllerAction internal constructor(
    val id: String,
    val name: String,
    val defaultButton: ControllerButton,
    private val state: ActionState?,
) : AutoCloseable {
    private val listeners = CopyOnWriteArrayList<Runnable>()
    @Volatile private var closed = false

    /** Whether the action can do anything at all: a backend state exists and it is not closed. */
    val isActive: Boolean get() = state != null && !closed

    /** Whether the user can bind this action to another button, i.e. a real Controlify binding exists. */
    val isRebindable: Boolean get() = isActive && state!!.isRebindable

    /** Whether the bound button is currently held. */
    val isPressed: Boolean get() = isActive && state!!.isDown()

    /** Whether the bound button was just pressed. */
    val justPressed: Boolean get() = isActive && state!!.justPressed()

    /**
     * Call [listener] on every press edge until the returned handle is closed; the action stays
     * watched while it has listeners.
     */
    fun onPress(listener: Runnable): AutoCloseable {
        // Inactive actions get a no-op handle and never store the listener, so nothing stays
        // watched.
        if (!isActive) return AutoCloseable {}
        listeners.add(listener)
        ControllerBridge.watch(this)
        return AutoCloseable {
            listeners.remove(listener)
            // Removing the last listener stops polling this action; watching is a set, so several
            // listeners still mean one entry.
            if (listeners.isEmpty()) ControllerBridge.unwatch(this)
        }
    }

    /** One poll: on a press edge, call every enabled listener. */
    internal fun tick() {
        // Skips reading input when nobody listens.
        if (listeners.isEmpty() || !justPressed) return
        for (listener in listeners) {
            // Disabled listeners are skipped, and a throwing listener is reported without stopping
            // the rest.
            if (HostCallbacks.isDisabled(listener)) continue
            try {
                listener.run()
            } catch (t: Throwable) {
                HostCallbacks.failed(listener, "ControllerAction.onPress", t)
            }
        }
    }

    override fun close() {
        // Setting `closed` first makes isActive false, so later onPress calls return no-op
        // handles.
        closed = true
        listeners.clear()
        ControllerBridge.unwatch(this)
    }
}
