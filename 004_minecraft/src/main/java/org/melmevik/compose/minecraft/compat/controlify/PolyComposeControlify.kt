package org.melmevik.compose.minecraft.compat.controlify

import dev.isxander.controlify.api.ControlifyApi
import dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint
import dev.isxander.controlify.api.entrypoint.InitContext
import dev.isxander.controlify.api.entrypoint.PreInitContext
import dev.isxander.controlify.api.event.ControlifyEvents
import dev.isxander.controlify.bindings.ControlifyBindings
import dev.isxander.controlify.controller.ControllerEntity
import dev.isxander.controlify.screenop.ScreenProcessorProvider
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.compose.host.HostErrors
import org.melmevik.compose.host.controller.ControllerBackend
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.compose.minecraft.hud.HudInput
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.screen.ComposeScreen

/**
 * Controlify compatibility.
 *
 * Registers a screen processor for [ComposeScreen], the Compose GUI bindings and the controller
 * actions, and forwards Controlify's controller ticks, state updates, input mode changes and look
 * input to polyCompose. Each setup step catches its own failures and only logs a warning.
 */
class PolyComposeControlify: ControlifyEntrypoint {
    override fun onControlifyPreInit(context: PreInitContext) {
        try {
            ScreenProcessorProvider.registerProvider(ComposeScreen::class.java) { ComposeScreenProcessor(it) }

            // This runs only if the processor registration above did not throw.
            ControllerBridge.screens = ComposeSnapPoints
        } catch (t: Throwable) {
            HostErrors.warn("Could not register the Compose screen controller support", t, LOGGER)
        }

        // The button actions are set up separately from the screen hooks, so a failure there
        // does not disable them.
        try {
            ComposeGuiBindings.registerAll()
            // If the cast fails, the ClassCastException is caught below and logged like any other
            // setup failure.
            Controllers.install(ControlifyActions as ControllerBackend)
        } catch (t: Throwable) {
            HostErrors.warn("Controller actions are unavailable", t, LOGGER)
        }
    }

    override fun onControlifyInit(context: InitContext) {
        try {
            // The listeners are registered in order inside one try, so a throw leaves every later
            // listener unregistered.
            ControlifyEvents.ACTIVE_CONTROLLER_TICKED.register { event ->
                onControllerTick(event.controller())
            }
            ControlifyEvents.CONTROLLER_STATE_UPDATE.register { event ->
                onControllerUpdate(event.controller())
            }
            ControlifyEvents.INPUT_MODE_CHANGED.register { event -> MixedInput.onModeChanged(event.mode()) }
            // Drop the stick's look input while polyCompose has captured looking.
            ControlifyEvents.LOOK_INPUT_MODIFIER.register { event ->
                if (Controllers.isLookCaptured()) event.lookInput().zero()
            }
        } catch (t: Throwable) {
            HostErrors.warn("Could not register the controller listeners", t, LOGGER)
        }
    }

    override fun onControllersDiscovered(controlify: ControlifyApi) {
        // This seeds MixedInput with the current mode, so it does not have to wait for a change
        // event.
        try { MixedInput.onModeChanged(controlify.currentInputMode()) } catch(t: Throwable) {
            HostErrors.warn("Could not read the controller input mode", t, LOGGER)
        }
    }

    private fun onControllerTick(controller: ControllerEntity) {
        try {
            // All three steps share one try. If an earlier step throws, the later ones are skipped
            // for that tick.
            Controllers.tick()
            GameplayCapture.releaseSneak()
            routeHudScroll(controller)
        } catch (t: Throwable) {
            HostErrors.warn("Controller tick failed", t, LOGGER)
        }
    }

    private fun onControllerUpdate(controller: ControllerEntity) {
        try { MixedInput.onControllerUpdate(controller) } catch(t: Throwable) {
            HostErrors.warn("Could not track mixed controller input", t, LOGGER)
        }
    }

    /**
     * Scroll the focused HUD element with the stick's secondary navigation axes while a
     * non-Compose screen is open.
     */
    private fun routeHudScroll(controller: ControllerEntity) {
        // Only on an open screen that is not a Compose screen.
        val screen = McScreens.current() ?: return
        // Compose screens get their controller input through the screen processor registered in
        // pre-init instead.
        if (screen is ComposeScreen) return

        // Right minus left gives a signed deflection, and the same goes for down minus up. For
        // example, right at 0.8 and left at 0 gives fx = 0.8, which becomes a scroll of -0.4
        // notches.
        val fx = ControlifyBindings.GUI_SECONDARY_NAVI_RIGHT.on(controller).analogueNow() -
            ControlifyBindings.GUI_SECONDARY_NAVI_LEFT.on(controller).analogueNow()
        val fy = ControlifyBindings.GUI_SECONDARY_NAVI_DOWN.on(controller).analogueNow() -
            ControlifyBindings.GUI_SECONDARY_NAVI_UP.on(controller).analogueNow()
        // When there is no deflection on either axis, nothing is sent, so HudInput gets no
        // zero-scroll call on idle ticks.
        if (fx == 0f && fy == 0f) return

        // Flip to wheel sign: stick right/down -> content left/up, i.e. -notch on each axis.
        HudInput.consumeScroll(-fx * HUD_SCROLL_NOTCHES, -fy * HUD_SCROLL_NOTCHES)
    }

    private companion object {
        private val LOGGER: Logger = LogManager.getLogger("PolyCompose/Controlify")

        // Wheel notches per tick at full stick deflection.
        private const val HUD_SCROLL_NOTCHES = 0.5f
    }
}
