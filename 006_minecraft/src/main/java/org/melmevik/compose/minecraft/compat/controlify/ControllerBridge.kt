package org.melmevik.compose.minecraft.compat.controlify

import java.util.concurrent.CopyOnWriteArraySet
import java.util.function.Consumer
import kotlin.jvm.JvmStatic
import org.apache.logging.log4j.LogManager
import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.host.HostErrors
import org.melmevik.compose.minecraft.platform.LoadedMods
import org.melmevik.compose.minecraft.screen.ComposeScreen

/**
 * Common entry point for the optional controller integration: holds the backend, the
 * screen-side hooks and the actions watched for press events.
 */
object ControllerBridge {
    private val LOGGER = LogManager.getLogger("PolyCompose/Controller")

    /** The controller backend, created lazily and only when Controlify is installed. */
    val backend: ControllerBackend? by lazy { createBackend() }

    /** The screen-side controller hooks, if any have been attached. */
    @Volatile
    var screens: ScreenControllerSupport? = null

    /**
     * Copy-on-write lets a listener unwatch its own action during tick without breaking the loop,
     * and repeated watch calls keep a single entry.
     */
    private val watched = CopyOnWriteArraySet<ControllerAction>()

    /** Whether semantics-based controller navigation is wired for this client. */
    val tracksSemantics: Boolean get() = screens != null

    fun watch(action: ControllerAction) {
        watched.add(action)
    }

    fun unwatch(action: ControllerAction) {
        watched.remove(action)
    }

    /** Poll every watched action and fan out press edges. */
    fun tick() {
        // Cheap exit for the common case where nothing is watched.
        if (watched.isEmpty()) return
        for (action in watched) action.tick()
    }

    /**
     * Hand [consumer] to the attached [ScreenControllerSupport] to collect snap points for
     * [screen]; does nothing when none is attached.
     */
    fun collectSnapPoints(screen: ComposeScreen, consumer: Consumer<Any>) {
        val support = screens ?: return
        // A disabled support is skipped, and a throwing one is reported rather than propagated to
        // the screen.
        if (!HostCallbacks.isDisabled(support)) {
            try {
                support.collectSnapPoints(screen, consumer)
            } catch (t: Throwable) {
                HostCallbacks.failed(support, "ScreenControllerSupport.collectSnapPoints", t)
            }
        }
    }

    /**
     * True when the screen's controller navigation ([ComposeScreen.controllerBack]) has handled
     * the back press; false for anything that is not a [ComposeScreen].
     */
    @JvmStatic
    fun consumeBack(screen: Any?): Boolean = (screen as? ComposeScreen)?.controllerBack() ?: false

    /** Null unless Controlify is loaded; a backend that fails to load is logged and yields null. */
    private fun createBackend(): ControllerBackend? {
        // Checked first so ControlifyActions, whose code refers to Controlify classes, is never
        // touched without the mod.
        if (!LoadedMods.isLoaded("controlify")) return null
        return try {
            ControlifyActions
        } catch (t: Throwable) {
            HostErrors.warn("Controller actions are unavailable", t, LOGGER)
            null
        }
    }
}
