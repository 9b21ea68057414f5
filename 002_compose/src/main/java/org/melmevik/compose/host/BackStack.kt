package org.melmevik.compose.host

import java.lang.ref.WeakReference

public object BackStack {
    /**
     * Holds the owner weakly so a registration never keeps its owner alive. A closer registered
     * with no owner is never dead.
     */
    private class Closer(owner: Any?, val close: () -> Unit) {
        private val owner = owner?.let { WeakReference(it) }
        val dead get() = owner != null && owner.get() == null
        fun ownedBy(current: Any?): Boolean {
            // An ownerless closer matches only when there is no current owner. An owned closer
            // matches only that same live instance, and never once its owner is collected.
            val o = owner ?: return current == null
            return current != null && o.get() === current
        }
    }

    private val closers = ArrayList<Closer>()

    /** Supplies the current owner object; closers only count for the owner they were registered under. */
    @JvmStatic
    @Volatile
    public var owner: () -> Any? = { null }

    /** Whether the current owner has an open close hook. */
    @JvmStatic
    public val hasOpen: Boolean get() = top() != null

    /** Close the current owner's topmost open overlay, if any. */
    @JvmStatic
    public fun dispatch(): Boolean = closeTop()

    @JvmStatic
    public fun closeTop(): Boolean {
        val closer = top() ?: return false
        // The callback must not unwind the caller: a throw is reported instead, and a disabled or
        // failing callback has its closer dropped.
        val closed = if (HostCallbacks.isDisabled(closer.close)) {
            false
        } else {
            try {
                closer.close()
                true
            } catch (failure: Throwable) {
                HostCallbacks.failed(closer.close, "BackStack closer", failure)
                false
            }
        }
        // A closer whose callback ran stays registered until [remove] or its handle drops it.
        if (!closed) synchronized(closers) { closers.remove(closer) }
        // True whenever an open closer was found, even if its callback was disabled or threw.
        return true
    }

    /** Push a callback that closes the innermost overlay. Call [remove] with the same lambda when
     *  that overlay closes by another route. Closers of collected owners are dropped on each push. */
    @JvmStatic
    public fun push(close: () -> Unit) { register(close) }

    /** Same as [push], but the returned handle removes the registration. */
    @JvmStatic
    public fun register(close: () -> Unit): AutoCloseable {
        val closer = Closer(currentOwner(), close)
        synchronized(closers) {
            // Drop closers whose owner has been collected.
            closers.removeAll { it.dead }
            closers.add(closer)
        }
        return AutoCloseable { synchronized(closers) { closers.remove(closer) } }
    }

    @JvmStatic
    public fun remove(close: () -> Unit) {
        // Compares by identity and drops every registration of this lambda instance, so pushing
        // one lambda twice and removing it once clears both.
        synchronized(closers) { closers.removeAll { it.close === close } }
    }

    private fun top(): Closer? {
        val current = currentOwner()
        // The most recently pushed closer of the current owner wins. Closers of other owners are
        // skipped, not removed.
        return synchronized(closers) { closers.lastOrNull { it.ownedBy(current) } }
    }

    // The owner callback crosses into host code: a throw must not unwind the caller, so a failing
    // one reads as "no owner".
    private fun currentOwner(): Any? {
        val callback = owner
        if (HostCallbacks.isDisabled(callback)) return null
        return try {
            owner()
        } catch (failure: Throwable) {
            HostCallbacks.failed(callback, "BackStack owner", failure)
            null
        }
    }
}
