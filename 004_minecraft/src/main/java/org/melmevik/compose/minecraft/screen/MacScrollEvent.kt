/*
 * Reports whether the macOS application's current event is a scroll-wheel event with precise
 * deltas, by calling Objective-C through objc_msgSend. readScroll returns null when no such event
 * can be read.
 */
package org.melmevik.compose.minecraft.screen

import androidx.compose.runtime.internal.StabilityInferred
import org.lwjgl.system.JNI
import org.lwjgl.system.macosx.ObjCRuntime

@StabilityInferred(parameters = 1)
internal object MacScrollEvent {
    private const val NS_EVENT_TYPE_SCROLL_WHEEL = 22L

    /**
     * The function address and the class and selector handles are looked up on first use and then
     * reused on every call.
     */
    private val msgSend by lazy { ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend") }
    private val nsApplication by lazy { ObjCRuntime.objc_getClass("NSApplication") }
    private val sharedApplication by lazy { ObjCRuntime.sel_getUid("sharedApplication") }
    private val currentEvent by lazy { ObjCRuntime.sel_getUid("currentEvent") }
    private val type by lazy { ObjCRuntime.sel_getUid("type") }
    private val hasPreciseScrollingDeltas by lazy { ObjCRuntime.sel_getUid("hasPreciseScrollingDeltas") }

    fun readScroll(): Boolean? {
        return try {
            val application = JNI.invokePPP(nsApplication, sharedApplication, msgSend)
            val event = JNI.invokePPP(application, currentEvent, msgSend)
            // A missing event (handle 0) or any other event type gives null rather than false.
            if (event == 0L || JNI.invokePPP(event, type, msgSend) != NS_EVENT_TYPE_SCROLL_WHEEL) {
                null
            } else {
                JNI.invokePPZ(event, hasPreciseScrollingDeltas, msgSend)
            }
        } catch (_: Throwable) {
            // Any failure in the native calls gives null, so callers see the same result as for a
            // non-scroll event.
            null
        }
    }
}
