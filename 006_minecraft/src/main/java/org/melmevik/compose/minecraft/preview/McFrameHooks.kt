/*
 * Holds two lists of host callbacks, one run before the UI frame and one before extraction, each
 * registered through a method that returns an AutoCloseable that unregisters it. Writers replace
 * the volatile arrays under a lock, so runners iterate a snapshot without locking. Each runner
 * skips disabled hooks, reports a throwing hook and then goes on to the rest, and ignores a nested
 * call made while it is already running.
 */
package org.melmevik.compose.minecraft.preview

import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.ApiStatus
import org.melmevik.compose.host.HostCallbacks

/**
 * Host-owned callbacks around the library UI frame: ones run before the UI ([runBeforeUi]) and ones run
 * before extraction ([runBeforeExtract]).
 */
public object McFrameHooks {

    /**
     * Guards only the copy-and-replace writes to the two arrays; the runners never take it.
     */
    private val lock = Any()

    @Volatile
    private var beforeUi: Array<Runnable> = emptyArray()

    @Volatile
    private var beforeExtract: Array<Runnable> = emptyArray()

    /**
     * Plain flags that make a nested runBeforeUi or runBeforeExtract call from inside a hook
     * return immediately.
     */
    private var running = false
    private var extracting = false

    @JvmStatic
    public fun beforeUi(callback: Runnable): AutoCloseable {
        synchronized(lock) {
            beforeUi += callback
        }
        // Closing the handle removes one occurrence through remove; registering the same callback
        // twice needs two closes.
        return AutoCloseable { remove(callback) }
    }

    @JvmStatic
    public fun beforeExtract(callback: Runnable): AutoCloseable {
        synchronized(lock) {
            beforeExtract += callback
        }
        return AutoCloseable {
            synchronized(lock) {
                beforeExtract = beforeExtract.without(callback)
            }
        }
    }

    @JvmStatic
    @ApiStatus.Internal
    public fun runBeforeExtract(): Unit {
        val hooks = beforeExtract
        if (hooks.isEmpty() || extracting) return

        extracting = true
        try {
            for (hook in hooks) {
                if (!HostCallbacks.isDisabled(hook)) {
                    try {
                        hook.run()
                    } catch (failure: Throwable) {
                        HostCallbacks.failed(hook, "A pre-extract frame hook", failure)
                    }
                }
            }
        } finally {
            extracting = false
        }
    }

    @JvmStatic
    public val hasBeforeUiCallbacks: Boolean
        get() = beforeUi.isNotEmpty()

    @JvmStatic
    @ApiStatus.Internal
    public fun runBeforeUi(): Unit {
        // Reads one snapshot, so registrations made during the loop take effect only on the next
        // frame.
        val hooks = beforeUi
        if (hooks.isEmpty() || running) return

        running = true
        try {
            for (hook in hooks) {
                if (!HostCallbacks.isDisabled(hook)) {
                    try {
                        hook.run()
                    } catch (failure: Throwable) {
                        HostCallbacks.failed(hook, "A pre-UI frame hook", failure)
                    }
                }
            }
        } finally {
            running = false
        }
    }

    private fun remove(callback: Runnable): Unit {
        synchronized(lock) {
            beforeUi = beforeUi.without(callback)
        }
    }

    private fun Array<Runnable>.without(callback: Runnable): Array<Runnable> {
        val index = indexOf(callback)
        // Drops only the first matching index and returns the same array when the callback is
        // absent.
        return if (index < 0) this else filterIndexed { i, _ -> i != index }.toTypedArray()
    }
}
