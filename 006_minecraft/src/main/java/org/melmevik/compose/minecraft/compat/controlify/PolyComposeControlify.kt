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
import org.melmevik.compose.minecraft.hud.HudInput
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.screen.ComposeScreen

/**
 * Controlify entrypoint: makes Compose screens driveable with a controller. Registers a
 * per-screen [ComposeScreenProcessor], the controller-screen support, and a per-tick hook for
 * controller input.
 */
class PolyComposeControlify : ControlifyEntrypoint {

    override fun onControlifyPreInit(context: PreInitContext) {
        // Each hook catches Throwable, so a failed registration is only warned about and never
        // propagates into Controlify.
        try {
            val provider = { screen: ComposeScreen -> ComposeScreenProcessor(screen) }
            ScreenProcessorProvider.registerProvider(ComposeScreen::class.java, provider)
            ControllerBridge.screens = ComposeSnapPoints
        } catch (t: Throwable) {
            HostErrors.warn("Could not register the Compose screen controller support", t, LOGGER)
        }
    }

    override fun onControlifyInit(context: InitContext) {
        try {
            ControlifyEvents.ACTIVE_CONTROLLER_TICKED.register { onControllerTick(it.controller()) }
        } catch (t: Throwable) {
            HostErrors.warn("Could not register the controller tick listener", t, LOGGER)
        }
    }

    override fun onControllersDiscovered(controlify: ControlifyApi) {
    }

    private fun onControllerTick(controller: ControllerEntity) {
        // A failure here is logged per tick; the listener stays registered and runs again next
        // tick.
        try {
            ControllerBridge.tick()
            routeHudScroll(controller)
        } catch (t: Throwable) {
            HostErrors.warn("Controller tick failed", t, LOGGER)
        }
    }

    /**
     * While a non-Compose screen is open, the secondary GUI navigation axes feed relative scroll to
     * [HudInput]: x to its horizontal axis and y to its vertical one. Without a screen, or inside a
     * [ComposeScreen], this does nothing.
     */
    private fun routeHudScroll(controller: ControllerEntity) {
        val screen = McScreens.current() ?: return
        // Compose screens are excluded; only other screens get HUD scroll.
        if (screen is ComposeScreen) return
        val dx = ControlifyBindings.GUI_SECONDARY_NAVI_RIGHT.on(controller).analogueNow() -
            ControlifyBindings.GUI_SECONDARY_NAVI_LEFT.on(controller).analogueNow()
        val dy = ControlifyBindings.GUI_SECONDARY_NAVI_DOWN.on(controller).analogueNow() -
            ControlifyBindings.GUI_SECONDARY_NAVI_UP.on(controller).analogueNow()
        // Idle sticks produce no call, so HudInput never sees zero scroll.
        if (dx == 0f && dy == 0f) return
        // The signs are flipped: full right deflection (dx = 1) gives -0.5 notches of horizontal
        // scroll per tick, and down gives negative vertical scroll.
        HudInput.consumeScroll((-dx * HUD_SCROLL_NOTCHES).toDouble(), (-dy * HUD_SCROLL_NOTCHES).toDouble())
    }

    private companion object {
        val LOGGER: Logger = LogManager.getLogger("PolyCompose/Controlify")

        /** Scroll notches per tick at full deflection. */
        const val HUD_SCROLL_NOTCHES = 0.5f
    }
}
