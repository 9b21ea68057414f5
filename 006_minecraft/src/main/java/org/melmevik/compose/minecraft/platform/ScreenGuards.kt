package org.melmevik.compose.minecraft.platform

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.JvmStatic
import net.minecraft.class_437
import org.melmevik.compose.host.HostCallbacks

/**
 * The vetoes behind [McScreens.preventReplacement], and the code that weighs them: any guard
 * that says no is the whole answer.
 *
 * A guard whose owner is a screen that is no longer current is dropped the next time the
 * guards are asked.
 */
object ScreenGuards {

    /**
     * Owners are compared by identity when guards are checked.
     */
    private class Guard(val owner: Any, val allow: (class_437?) -> Boolean)

    /**
     * Iteration runs over a snapshot, so removing stale guards during allows(), or adding and
     * closing guards from inside a guard, doesn't disturb the loop.
     */
    private val guards = CopyOnWriteArrayList<Guard>()

    /** Set while the guards are being asked, so a guard that triggers another check is allowed through. */
    private var evaluating = false

    @JvmStatic
    fun add(owner: Any, allow: (class_437?) -> Boolean): AutoCloseable {
        val guard = Guard(owner, allow)
        guards.add(guard)
        // This removes this exact guard. Closing it twice has no further effect.
        return AutoCloseable { guards.remove(guard) }
    }

    /**
     * Whether the current screen may be replaced by [next]. A guard that fails or is disabled
     * allows the replacement.
     */
    @JvmStatic
    fun allows(next: class_437?): Boolean {
        // A nested check while guards are being asked is always allowed.
        if (guards.isEmpty() || evaluating) return true
        evaluating = true
        try {
            val current = McScreens.current()
            for (guard in guards) {
                // The screen opening itself is never a reason for it to close.
                if (next != null && next === guard.owner) continue
                // Owners that aren't screens are never pruned here, only by closing.
                if (guard.owner is class_437 && guard.owner !== current) {
                    guards.remove(guard)
                    continue
                }
                val allowed = if (HostCallbacks.isDisabled(guard.allow)) {
                    true
                } else {
                    try {
                        guard.allow(next)
                    } catch (failure: Throwable) {
                        HostCallbacks.failed(guard.allow, "McScreens.preventReplacement guard", failure)
                        // A guard that throws is reported through HostCallbacks and counts as a
                        // yes.
                        true
                    }
                }
                // The first veto ends the check, so later guards are not asked or pruned on this
                // call.
                if (!allowed) {
                    return false
                }
            }
            return true
        } finally {
            // This is reset on every exit, including the early false.
            evaluating = false
        }
    }
}
