package org.melmevik.compose.minecraft.platform

import org.melmevik.compose.host.HostCallbacks
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Delivery half of [LegacyInput]: [keyboardPassed]/[mousePassed] fan out to the registered
 * listeners, each failure-isolated through [HostCallbacks].
 */
object LegacyInputDispatch {
    class Listeners internal constructor(private val what: String) {
        private val listeners = CopyOnWriteArrayList<LegacyInputListener>()

        /**
         * Closing the handle removes the first equal entry. Closing it again is a no-op unless the
         * listener was added twice.
         */
        fun add(listener: LegacyInputListener): AutoCloseable {
            listeners.add(listener)
            return AutoCloseable { listeners.remove(listener) }
        }

        fun fire() {
            // Returns early so no iterator is made when nothing is registered.
            if (listeners.isEmpty()) return
            // The iteration sees a snapshot, so listeners added during firing are not called until
            // the next batch.
            for (listener in listeners) {
                // a disabled listener is skipped; a throwing one is reported instead of
                // breaking the remaining listeners
                if (HostCallbacks.isDisabled(listener)) continue
                try {
                    listener.onEvent()
                } catch (t: Throwable) { HostCallbacks.failed(listener, what, t) }
            }
        }
    }

    val keyboard = Listeners("LegacyInputListener.onKeyboard")

    val mouse = Listeners("LegacyInputListener.onMouse")

    @JvmStatic
    fun keyboardPassed() = keyboard.fire()

    @JvmStatic
    fun mousePassed() = mouse.fire()
}
