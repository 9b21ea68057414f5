package org.melmevik.compose.host.controller

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.PublishedApi
import org.apache.logging.log4j.LogManager
import org.jetbrains.annotations.ApiStatus
import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.host.HostErrors

/**
 * Host-neutral controller integration.
 */
public object Controllers {
    /** True after a backend has been installed. */
    @JvmStatic
    public val isAvailable: Boolean get() = backend != null

    /** True when the current backend reports that a controller is recently active. */
    @JvmStatic
    public val isActive: Boolean get() = active.value

    /** True while a controller action callback is currently running. */
    @JvmStatic
    public val isDispatching: Boolean
        get() = dispatchDepth > 0

    /**
     * True while mouse look is held by [captureLook] or [captureGameplay].
     */
    @JvmStatic
    public val isLookCaptured: Boolean
        get() = lookCaptures.get() > 0 || gameplayCaptures.get() > 0

    /** True while movement/look should be owned by the controller path. */
    @JvmStatic
    public val isGameplayCaptured: Boolean
        get() = gameplayCaptures.get() > 0

    /** Left controller stick. Zero with no backend. */
    @JvmStatic
    public val leftStick: Offset
        get() = stick(false)

    /** Right controller stick. Zero with no backend. */
    @JvmStatic
    public val rightStick: Offset
        get() = stick(true)

    @JvmStatic
    @JvmOverloads
    public fun register(
        id: String,
        name: String,
        defaultButton: ControllerButton = ControllerButton.NONE,
        category: String = id.substringBefore(':'),
        radial: Boolean = false,
        context: ControllerContext = ControllerContext.Gameplay,
    ): ControllerAction {
        // An id such as "mymod:open_menu" passes and gets the default category "mymod". Uppercase
        // letters or a missing colon throw IllegalArgumentException before anything is stored.
        require(ID_PATTERN.matches(id)) { "Controller action id must look like namespace:path, got '$id'" }
        val action = ControllerAction(
            ControllerActionSpec(id, name, defaultButton, category, radial, context),
        )
        actions.add(action)
        backend?.let { bind(it, action) }
        return action
    }

    /**
     * Suspend controller mouse look while an overlay or menu is open.
     */
    @JvmStatic
    public fun captureLook(): AutoCloseable = capture(lookCaptures)

    /**
     * Hand gameplay-camera ownership to a controller-backed UI.
     */
    @JvmStatic
    public fun captureGameplay(): AutoCloseable = capture(gameplayCaptures)

    /** Connector-facing install hook; binds every registered action to the backend. */
    @JvmStatic
    @ApiStatus.Internal
    public fun install(backend: ControllerBackend) {
        // The backend is stored before binding, so a register call arriving now binds its own
        // action rather than being skipped.
        this.backend = backend
        actions.forEach { bind(backend, it) }
    }

    /** Updates [isActive] when the reported value differs. */
    @JvmStatic
    @ApiStatus.Internal
    public fun reportActive(active: Boolean) {
        // Writing only on change avoids invalidating readers of the state when the backend repeats
        // the same value.
        if (Controllers.active.value != active) Controllers.active.value = active
    }

    /** Connector tick hook. Only watched actions are ticked. */
    @JvmStatic
    @ApiStatus.Internal
    public fun tick() {
        if (watched.isEmpty()) return
        watched.forEach { it.tick() }
    }

    /**
     * The finally keeps the depth balanced when the callback throws. Nested dispatches stack, and
     * isDispatching stays true until the outermost one exits.
     */
    @JvmStatic
    @ApiStatus.Internal
    public inline fun <T> dispatching(block: () -> T): T {
        enterDispatch()
        try {
            return block()
        } finally {
            exitDispatch()
        }
    }

    @PublishedApi
    internal fun enterDispatch() {
        dispatchDepth++
    }

    @PublishedApi
    internal fun exitDispatch() {
        dispatchDepth--
    }

    internal fun watch(action: ControllerAction) {
        watched.add(action)
    }

    internal fun unwatch(action: ControllerAction) {
        watched.remove(action)
    }

    /**
     * Removes the action from both collections so tick no longer reaches it.
     */
    internal fun forget(action: ControllerAction) {
        actions.remove(action)
        watched.remove(action)
    }

    /**
     * Skips actions that already hold state, so a repeated install or a register racing install
     * never registers the same action twice. A failed registration leaves state null, so a later
     * install retries it.
     */
    @Synchronized
    private fun bind(backend: ControllerBackend, action: ControllerAction) {
        if (action.state != null) return
        val spec = action.spec
        val state = try {
            backend.register(spec)
        } catch (t: Throwable) {
            HostErrors.warn("Could not register controller action ${spec.id}", t, LOGGER)
            null
        }
        action.state = state
    }

    /**
     * Each handle decrements the counter at most once: the flag makes a second close a no-op, so a
     * handle closed twice cannot release another caller's capture.
     */
    private fun capture(counter: AtomicInteger): AutoCloseable {
        counter.incrementAndGet()
        val closed = AtomicBoolean(false)
        return AutoCloseable {
            if (closed.compareAndSet(false, true)) counter.decrementAndGet()
        }
    }

    /**
     * A disabled or throwing backend yields a zero stick; the failure is reported to HostCallbacks
     * instead of propagating to the caller.
     */
    private fun stick(right: Boolean): Offset {
        val backend = backend ?: return Offset.Zero
        return if (HostCallbacks.isDisabled(backend)) Offset.Zero else try {
            backend.stick(right)
        } catch (t: Throwable) {
            HostCallbacks.failed(backend, "ControllerBackend.stick", t)
            Offset.Zero
        }
    }

    private val LOGGER = LogManager.getLogger("PolyCompose/Controller")
    private val ID_PATTERN = Regex("[a-z0-9_.-]+:[a-z0-9_./-]+")

    @Volatile private var backend: ControllerBackend? = null
    private val actions = CopyOnWriteArrayList<ControllerAction>()
    private val watched = CopyOnWriteArraySet<ControllerAction>()
    private val active = mutableStateOf(false)
    private val lookCaptures = AtomicInteger()
    private val gameplayCaptures = AtomicInteger()
    private var dispatchDepth = 0
}
