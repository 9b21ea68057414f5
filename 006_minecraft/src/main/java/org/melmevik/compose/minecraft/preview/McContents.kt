package org.melmevik.compose.minecraft.preview

import org.melmevik.compose.minecraft.platform.McWindow

/**
 * The central driver for every `McContent` slot. One [McFrameHooks.beforeUi] callback walks the registered
 * slots and ticks each of them.
 *
 * It is registered lazily the first time a slot registers, and closed when the last one leaves, so no
 * callback runs while no slot is registered.
 */
public object McContents {

    private val slots = ArrayList<McContentSlot>()

    private var hook: AutoCloseable? = null

    /** Start driving [slot], lazily registering the frame callback for the first one. */
    public fun register(slot: McContentSlot): Unit {
        if (slot !in slots) slots.add(slot)
        // The hook is shared; only the first registration installs it.
        if (hook == null) hook = McFrameHooks.beforeUi(::renderAll)
    }

    /** Stop driving [slot], unregistering the frame callback when it is the last. */
    public fun unregister(slot: McContentSlot): Unit {
        slots.remove(slot)
        slot.release()
        if (slots.isEmpty()) {
            hook?.close()
            hook = null
        }
    }

    private fun renderAll(): Unit {
        if (slots.isEmpty()) return
        val vw = McWindow.viewportWidth()
        val vh = McWindow.viewportHeight()
        // Skip the frame while the window has no viewport size, since slot sizes derive from it.
        if (vw <= 0 || vh <= 0) return
        val now = System.nanoTime()
        // Tick a snapshot so a slot can register or unregister during a tick without disturbing
        // the loop.
        for (slot in slots.toTypedArray()) slot.tick(now, vw, vh)
    }
}
