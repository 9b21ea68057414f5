package org.melmevik.compose.minecraft.screen

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize

import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.platform.McWindow

/**
 * [WindowInfo] for the host window: exposes window focus as [isWindowFocused], the keyboard modifier
 * state as [keyboardModifiers], and the container size in pixels and dp.
 *
 * [update] stores the given size and refreshes focus and modifiers at most once per [HostEvents.frame].
 */
@ExperimentalComposeUiApi
internal class WindowInfoImpl : WindowInfo {

    /** Last host frame at which focus/modifier state was sampled; limits the polls to once per frame. */
    private var refreshedFrame: Long = -1L

    /**
     * Seeded from the window at construction so the size is valid before the first update.
     */
    private val containerSizeState = mutableStateOf(IntSize(McWindow.windowWidth(), McWindow.windowHeight()))
    override val containerSize: IntSize
        get() = containerSizeState.value

    fun setContainerSize(size: IntSize) {
        containerSizeState.value = size
    }

    /**
     * Unspecified until the first update, because density is not known at construction.
     */
    private val containerDpSizeState = mutableStateOf(DpSize.Unspecified)
    override val containerDpSize: DpSize
        get() = containerDpSizeState.value

    fun setContainerDpSize(size: DpSize) {
        containerDpSizeState.value = size
    }

    private val keyboardModifiersState = mutableStateOf(readKeyboardModifiers())
    override val keyboardModifiers: PointerKeyboardModifiers
        get() = keyboardModifiersState.value

    private fun setKeyboardModifiers(value: PointerKeyboardModifiers) {
        keyboardModifiersState.value = value
    }

    /** True while the Minecraft window has input focus. */
    private val windowFocusedState = mutableStateOf(McWindow.isActive())
    override val isWindowFocused: Boolean
        get() = windowFocusedState.value

    private fun setWindowFocused(value: Boolean) {
        windowFocusedState.value = value
    }

    fun update(width: Int, height: Int, density: Float) {
        if (containerSize.width != width || containerSize.height != height) {
            setContainerSize(IntSize(width, height))
        }
        // Dp size is pixels divided by density. For example, 1920x1080 px at density 2 gives
        // 960x540 dp.
        val widthDp = Dp(width / density)
        val heightDp = Dp(height / density)
        val dpSize = DpSize(widthDp, heightDp)
        if (containerDpSize != dpSize) {
            setContainerDpSize(dpSize)
        }

        // The size is applied on every call, but refresh does nothing after the first call in the
        // same frame.
        refresh()
    }

    /**
     * Resamples focus and keyboard modifiers, but only for a new [HostEvents.frame]. Each state is
     * written only when its value changed.
     */
    private fun refresh() {
        val frame = HostEvents.frame
        // Several update calls in one host frame resample focus and modifiers only once. The -1
        // start makes the first call sample.
        if (frame == refreshedFrame) return
        refreshedFrame = frame

        val focused = McWindow.isActive()
        if (focused != isWindowFocused) setWindowFocused(focused)

        val modifiers = readKeyboardModifiers()
        if (modifiers != keyboardModifiers) setKeyboardModifiers(modifiers)
    }
}
