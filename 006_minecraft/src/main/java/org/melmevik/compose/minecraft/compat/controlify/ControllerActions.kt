package org.melmevik.compose.minecraft.compat.controlify

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import org.apache.logging.log4j.LogManager
import org.melmevik.compose.host.HostErrors

/**
 * Register controller-triggered actions through the Controlify backend. The handle degrades to an
 * inert stub when no backend is present or registration fails.
 */
object ControllerActions {
    private val LOGGER = LogManager.getLogger("PolyCompose/Controller")

    /** `namespace:path`. */
    private val ID_PATTERN = Regex("[a-z0-9_.-]+:[a-z0-9_./-]+")

    /** True only while Controlify is loaded; it is the sole controller backend. */
    @JvmStatic
    val isAvailable: Boolean get() = ControllerBridge.backend != null

    /**
     * Register a new action: [name] is the Controlify binding label (a translation key),
     * [defaultButton] the button it falls back to before the user binds it, [category] the group
     * shown in Controlify's binding screen and [id] a stable `namespace:path` key.
     */
    @JvmStatic
    @JvmOverloads
    fun register(
        id: String,
        name: String,
        defaultButton: ControllerButton = ControllerButton.NONE,
        category: String = id.substringBefore(':'),
    ): ControllerAction {
        // Fails with IllegalArgumentException: lowercase only and one colon, e.g.
        // "mymod:open_menu" passes and "MyMod:Open" fails.
        require(ID_PATTERN.matches(id)) { "Controller action id must look like namespace:path, got '$id'" }
        // Any backend failure is logged and leaves a null state instead of propagating.
        val state = ControllerBridge.backend?.let {
            try {
                it.register(id, name, category, defaultButton)
            } catch (t: Throwable) {
                HostErrors.warn("Could not register controller action $id", t, LOGGER)
                null
            }
        }
        // Always returns an action; with a null state it is inactive and ignores listeners.
        return ControllerAction(id, name, defaultButton, state)
    }
}
