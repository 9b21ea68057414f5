package org.melmevik.compose.host.controller

import org.melmevik.compose.host.HostCallbacks
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A registered, pollable controller action.
 */
class ControllerAction internal constructor(
    internal val spec: ControllerActionSpec,
) : AutoCloseable {

    // Null while the action is not registered with a backend.
    @Volatile
    internal var state: ControllerActionState? = null

    @Volatile
    private var closed: Boolean = false

    private val listeners = CopyOnWriteArrayList<Runnable>()

    val id: String get() = spec.id

    val name: String get() = spec.name

    val defaultButton: ControllerButton get() = spec.defaultButton

    /** Whether the action is registered and not closed. */
    val isActive: Boolean get() = this.state != null && !this.closed

    /** Whether a controller is currently mapped to the action. */
    val isRebindable: Boolean get() = isActive && this.state?.isRebindable == true

    /** Whether the action is currently held. */
    fun isPressed(): Boolean = isActive && this.state?.isDown == true

    /**
     * Whether the action was just pressed.
     */
    val justPressed: Boolean
        get() {
            if (!isActive) return false
            // The volatile state is read once into a local, so a concurrent unregister between the
            // isActive check and this call cannot cause a null dereference.
            val state = this.state ?: return false
            return state.justPressed()
        }

    /**
     * Runs [listener] once for each fresh press, the same edge [justPressed] reports.
     *
     * Closing the returned [AutoCloseable] removes the listener. A listener that throws is
     * reported and does not stop the others.
     */
    fun onPress(listener: Runnable): AutoCloseable {
        // After close, no listener is stored and nothing is watched. The returned handle does
        // nothing.
        if (this.closed) return AutoCloseable {}
        listeners.add(listener)
        Controllers.watch(this)
        return AutoCloseable {
            listeners.remove(listener)
            // The action is unwatched only when its last listener leaves. Other subscribers keep
            // it polled.
            if (listeners.isEmpty()) Controllers.unwatch(this)
        }
    }

    /** Runs the onPress listeners when the action was just pressed. */
    internal fun tick() {
        // With no listeners, justPressed is never read.
        if (listeners.isEmpty() || !justPressed) return
        for (listener in listeners) {
            // A listener that HostCallbacks has disabled is skipped, not removed. Removal happens
            // only through its handle or close.
            if (HostCallbacks.isDisabled(listener)) continue
            try {
                listener.run()
            } catch (t: Throwable) {
                HostCallbacks.failed(listener, "ControllerAction.onPress", t)
            }
        }
    }

    /**
     * Stops the action from reporting input and drops its listeners.
     */
    override fun close() {
        // closed is set first, so isActive turns false and any later onPress gets a no-op handle.
        this.closed = true
        listeners.clear()
        Controllers.forget(this)
    }
}
