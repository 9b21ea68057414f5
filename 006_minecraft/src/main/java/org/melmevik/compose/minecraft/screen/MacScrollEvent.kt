package org.melmevik.compose.minecraft.screen

import org.lwjgl.sdl.SDLEvents
import org.lwjgl.sdl.SDLEvents.SDL_EVENT_MOUSE_WHEEL
import org.lwjgl.sdl.SDL_Event
import org.lwjgl.sdl.SDL_EventFilter
import org.lwjgl.sdl.SDL_MouseWheelEvent
import org.lwjgl.system.JNI
import org.lwjgl.system.macosx.ObjCRuntime

internal object MacScrollEvent {
    private const val NS_EVENT_TYPE_SCROLL_WHEEL = 22L

    /**
     * These lookups resolve on first use, so nothing touches the Objective-C runtime until a
     * scroll is read.
     */
    private val msgSend: Long by lazy {
        ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend")
    }
    private val nsApplication by lazy {
        ObjCRuntime.objc_getClass("NSApplication")
    }
    private val sharedApplication by lazy {
        ObjCRuntime.sel_getUid("sharedApplication")
    }
    private val currentEvent by lazy {
        ObjCRuntime.sel_getUid("currentEvent")
    }
    private val type by lazy { ObjCRuntime.sel_getUid("type") }
    private val hasPreciseScrollingDeltas by lazy {
        ObjCRuntime.sel_getUid("hasPreciseScrollingDeltas")
    }

    // Reads whether AppKit's current event is a scroll wheel event with precise deltas.
    // Returns null when the current event is not a scroll wheel event or the lookup fails.
    fun readScroll(): Boolean? = try {
        val application = JNI.invokePPP(nsApplication, sharedApplication, msgSend)
        val event = JNI.invokePPP(application, currentEvent, msgSend)
        // A zero event means AppKit has no current event, so type is never sent to it.
        if (event != 0L && JNI.invokePPP(event, type, msgSend) == NS_EVENT_TYPE_SCROLL_WHEEL) {
            JNI.invokePPZ(event, hasPreciseScrollingDeltas, msgSend)
        } else {
            null
        }
    } catch (_: Throwable) {
        null
    }

    private class WheelLabel(val x: Float, val y: Float, val precise: Boolean?, val nanos: Long)

    // Recent SDL wheel events labelled with their precision, oldest first.
    private val labels = ArrayDeque<WheelLabel>()
    private const val LABEL_LIFETIME_NANOS = 1_000_000_000L

    private fun dropExpiredLabels(now: Long) {
        // Labels are appended in time order, so expired ones are always at the front; a label
        // lives one second.
        while (labels.isNotEmpty() && now - labels.first().nanos > LABEL_LIFETIME_NANOS) {
            labels.removeFirst()
        }
    }
    private val wheelWatch: SDL_EventFilter by lazy {
        // Runs for every event SDL delivers and returns true so delivery continues. Precision is
        // sampled as each wheel event arrives rather than when it is consumed later.
        SDL_EventFilter.create { _, event ->
            if (SDL_Event.ntype(event) == SDL_EVENT_MOUSE_WHEEL) {
                val wheel = SDL_MouseWheelEvent.create(event)
                val now = System.nanoTime()
                dropExpiredLabels(now)
                labels.addLast(WheelLabel(wheel.x(), wheel.y(), readScroll(), now))
            }
            true
        }
    }

    private var watching = false

    // Registers the SDL event watch that labels wheel events, once.
    fun watchWheel() {
        // If SDL_AddEventWatch returns false, watching stays false and a later call tries again.
        if (!watching) watching = SDLEvents.SDL_AddEventWatch(wheelWatch, 0L)
    }

    // Finds the oldest label matching the delta (or its axis-swapped form), drops the older ones
    // and returns its precision.
    fun takeScroll(x: Double, y: Double): Boolean? {
        dropExpiredLabels(System.nanoTime())
        val index = labels.indexOfFirst {
            // The second form matches a horizontal label delivered as vertical: a label with x = 2
            // is matched by x = 0, y = -2. Comparisons are exact, so deltas must come from the
            // same floats.
            x == it.x.toDouble() && y == it.y.toDouble() || x == 0.0 && y == -it.x.toDouble()
        }
        if (index < 0) return null
        // Labels older than the match are dropped with it, so each label is taken at most once.
        repeat(index) { labels.removeFirst() }
        return labels.removeFirst().precise
    }
}
