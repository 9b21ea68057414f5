/*
 * Keeps veto callbacks that are consulted before a screen is replaced: allows passes the next
 * screen to each guard and refuses as soon as one returns false. Registering returns a handle
 * whose close removes that guard. A guard whose callback is disabled or throws counts as allowing.
 */
package org.melmevik.compose.minecraft.platform

import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.unmapped.C_85740840
import org.melmevik.compose.host.HostCallbacks

public object ScreenGuards {

    private class Guard(
        val owner: Any,
        val allow: (C_85740840?) -> Boolean,
    )

    private val guards = CopyOnWriteArrayList<Guard>()
    /**
     * Reentrancy flag: a check started from inside a guard is approved at once instead of
     * recursing.
     */
    private var evaluating = false

    @JvmStatic
    public fun add(owner: Any, allow: (C_85740840?) -> Boolean): AutoCloseable {
        val guard = Guard(owner, allow)
        guards += guard
        return AutoCloseable { guards -= guard }
    }

    @JvmStatic
    public fun allows(next: C_85740840?): Boolean {
        if (guards.isEmpty() || evaluating) return true
        evaluating = true
        try {
            val current = McScreens.current()
            for (guard in guards) {
                // A screen's own guard never blocks that screen from being shown.
                if (next != null && next === guard.owner) continue
                // Guards owned by a screen that is no longer shown are dropped.
                if (guard.owner is C_85740840 && guard.owner !== current) {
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
                        true
                    }
                }
                // One false result ends the loop, so later guards are not asked.
                if (!allowed) return false
            }
            return true
        } finally {
            evaluating = false
        }
    }
}
