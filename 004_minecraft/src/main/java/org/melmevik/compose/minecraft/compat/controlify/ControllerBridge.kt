package org.melmevik.compose.minecraft.compat.controlify

import java.util.function.Consumer
import kotlin.jvm.Volatile
import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.minecraft.screen.ComposeScreen

/**
 * Routing glue between the controller pipeline and controller-aware Compose
 * Minecraft screens.
 */
public object ControllerBridge {

    /** Controller support for screens, or null when none is installed. */
    @Volatile public var screens: ScreenControllerSupport? = null

    /** Whether controller support for screens is installed. */
    public val tracksSemantics: Boolean get() = screens != null

    /**
     * Collects the snap points of [screen] into [consumer]. Failures are
     * reported through [HostCallbacks] instead of being thrown.
     */
    public fun collectSnapPoints(screen: ComposeScreen, consumer: Consumer<Any>) {
        // Read the volatile field once so the null check and the call use the same support.
        val support = screens ?: return
        // A support that HostCallbacks reports as disabled is skipped.
        if (!HostCallbacks.isDisabled(support)) {
            try {
                support.collectSnapPoints(screen, consumer)
            } catch (failure: Throwable) {
                // Throwable, not just Exception, is caught, so no failure from the support reaches
                // the caller.
                HostCallbacks.failed(support, "ScreenControllerSupport.collectSnapPoints", failure)
            }
        }
    }

    /** Lets [screen] handle a controller Back action; false when it is not a [ComposeScreen]. */
    @JvmStatic
    public fun consumeBack(screen: Any?): Boolean = (screen as? ComposeScreen)?.controllerBack() ?: false
}
