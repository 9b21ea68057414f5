package org.melmevik.compose.minecraft.screen

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.JvmStatic

import net.minecraft.unmapped.C_85740840

import org.melmevik.compose.host.HostCallbacks

/**
 * Registry of [ScreenBackdrop] providers.
 */
public object ScreenBackdrops {

    // CopyOnWriteArrayList: providers can be added and removed while the list is being iterated for drawing.
    private val providers = CopyOnWriteArrayList<ScreenBackdrop>()

    /**
     * Registers [provider] until the returned [AutoCloseable] is closed.
     */
    @JvmStatic
    public fun register(provider: ScreenBackdrop): AutoCloseable {
        providers.add(provider)
        // Registering the same provider twice adds it twice. Each close removes one entry, so it
        // keeps drawing until every handle is closed.
        return AutoCloseable { providers.remove(provider) }
    }

    /** True while at least one backdrop is registered. */
    internal val active: Boolean get() = providers.isNotEmpty()

    /**
     * Host-only: asks the providers, in order, to paint their backdrop for one frame.
     *
     * Stops at the first provider that returns true. Disabled providers are skipped, and a provider that
     * throws is reported to [HostCallbacks] and counts as false.
     */
    internal fun draw(screen: C_85740840, mouseX: Int, mouseY: Int, tickDelta: Float): Boolean {
        // any() stops at the first true, so later providers are not asked that frame. With no
        // providers registered it returns false.
        return providers.any { callback ->
            if (HostCallbacks.isDisabled(callback)) {
                false
            } else {
                try {
                    callback.draw(screen, mouseX, mouseY, tickDelta)
                } catch (failure: Throwable) {
                    HostCallbacks.failed(callback, "ScreenBackdrop.draw", failure)
                    // Treating a failure as false lets the next provider still draw the backdrop
                    // this frame.
                    false
                }
            }
        }
    }
}
