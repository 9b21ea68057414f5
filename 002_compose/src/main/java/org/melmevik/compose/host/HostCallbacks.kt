package org.melmevik.compose.host

import java.lang.ref.WeakReference
import org.apache.logging.log4j.LogManager
import org.jetbrains.annotations.ApiStatus

/**
 * Runs user-supplied callbacks without letting a broken one take the UI down.
 *
 * Any callback that fails [MAX_FAILURES] times within [FAILURE_WINDOW_NANOS] is disabled for the
 * rest of the session. Strikes are tracked by weak reference, so collected callbacks drop out.
 */
@ApiStatus.Internal
object HostCallbacks {
    private val LOGGER = LogManager.getLogger("PolyCompose")

    private const val MAX_FAILURES = 5
    private const val FAILURE_WINDOW_NANOS = 60_000_000_000L
    private const val MAX_TRACKED = 1024

    private class Strikes(callback: Any) : WeakReference<Any>(callback) {
        var count = 0
        var since = 0L
        var disabled = false
    }

    private val strikes = ArrayList<Strikes>()

    // Fast path: while no callback has been disabled, `isDisabled` is a single volatile read
    // instead of a lock plus a scan.
    @Volatile
    private var anyDisabled = false

    @JvmStatic
    fun isDisabled(callback: Any): Boolean {
        // Once any callback is disabled this flag stays true for the session, so from then on
        // every check takes the lock and scans.
        if (!anyDisabled) return false
        synchronized(strikes) {
            return strikes.firstOrNull { it.get() === callback }?.disabled ?: false
        }
    }

    /**
     * Records an invocation failure; disables the callback once it passes the threshold.
     * [VirtualMachineError]s are rethrown instead of being logged and swallowed.
     */
    @JvmStatic
    fun failed(callback: Any, what: String, failure: Throwable) {
        if (failure is VirtualMachineError) throw failure
        val name = callback.javaClass.name
        HostErrors.warn("$what failed in $name", failure)

        if (!strike(callback)) return
        LOGGER.error("{} in {} failed {} times within a minute and is disabled for this session", what, name, MAX_FAILURES)
    }

    /** @return true exactly once, when [callback] has just crossed the failure threshold. */
    private fun strike(callback: Any): Boolean = synchronized(strikes) {
        // Entries whose callback was collected are pruned before lookup, so a new callback is
        // never matched to a stale entry.
        strikes.removeAll { it.get() == null }
        // At the cap, drop every entry that isn't disabled to keep the list bounded.
        if (strikes.size >= MAX_TRACKED) strikes.removeAll { !it.disabled }

        // Identity comparison: two callbacks that are equal() but distinct objects get separate
        // strike counts.
        val entry = strikes.firstOrNull { it.get() === callback } ?: Strikes(callback).also { strikes.add(it) }
        // Returning false here keeps the "disabled" error to a single log line per callback.
        if (entry.disabled) return@synchronized false

        val now = System.nanoTime()
        // The window is fixed from the first strike, not sliding. For example, strikes at 0s, 10s,
        // 20s and 30s, then one at 70s: the one at 70s restarts the count at 1 because it is more
        // than 60s after the first.
        if (entry.count == 0 || now - entry.since > FAILURE_WINDOW_NANOS) {
            entry.count = 1
            entry.since = now
        } else {
            entry.count++
        }
        if (entry.count < MAX_FAILURES) return@synchronized false

        entry.disabled = true
        anyDisabled = true
        true
    }

    /**
     * Runs [block] unless [callback] is disabled; on failure the error is recorded and
     * [fallback] is returned.
     */
    inline fun <T> call(callback: Any, what: String, fallback: T, block: () -> T): T {
        if (isDisabled(callback)) return fallback
        return try {
            block()
        } catch (failure: Throwable) {
            failed(callback, what, failure)
            fallback
        }
    }

    /** Fault-isolated check whether any callback in the list matches [predicate]. */
    inline fun <T : Any> any(callbacks: Iterable<T>, what: String, predicate: (T) -> Boolean): Boolean {
        for (c in callbacks) {
            // The predicate is never run for a disabled callback, which simply counts as no match.
            val hit = !isDisabled(c) && try {
                predicate(c)
            } catch (failure: Throwable) {
                failed(c, what, failure)
                false
            }
            if (hit) return true
        }
        return false
    }

    /** Fault-isolated fan-out over a callback list. */
    inline fun <T : Any> each(callbacks: Iterable<T>, what: String, action: (T) -> Unit) {
        for (c in callbacks) {
            if (isDisabled(c)) continue
            try {
                action(c)
            } catch (failure: Throwable) {
                failed(c, what, failure)
            }
        }
    }
}
