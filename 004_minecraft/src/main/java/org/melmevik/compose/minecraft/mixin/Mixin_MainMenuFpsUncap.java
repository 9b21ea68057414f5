package org.melmevik.compose.minecraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_85740840;

import org.melmevik.compose.host.ComposeHost;
import org.melmevik.compose.minecraft.platform.McScreens;
import org.melmevik.compose.minecraft.platform.McWindow;
import org.melmevik.compose.minecraft.screen.ComposeScreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Uncaps the menu frame limit of 30 for Compose screens and applies the framerate limit
 * requested through `ComposeHost`. Outside a world, a requested limit replaces the menu cap;
 * otherwise a Compose screen gets the monitor refresh rate plus some headroom.
 */
@Mixin(value = Minecraft.class, priority = 1500)
public class Mixin_MainMenuFpsUncap {
    private static final int MAIN_MENU_FPS_HEADROOM = 60;
    private static final int FALLBACK_MONITOR_REFRESH_RATE = 60;

    /**
     * Replaces only the literal 30 in this method. Every early return hands back that original
     * value.
     */
    @ModifyExpressionValue(method = "m_53086118", at = @At(value = "CONSTANT", args = "intValue=30"))
    private int polycompose$uncapMainMenu(int menuCap) {
        // A non-null f_26407825 always leaves the menu cap unchanged.
        if (Minecraft.m_20213497().f_26407825 != null) return menuCap;
        C_85740840 screen = McScreens.current();
        if (screen == null) return menuCap;
        Integer limit = ComposeHost.requestedFramerate();
        // A requested limit applies to any open screen, not only Compose screens.
        if (limit != null) return limit;
        if (!(screen instanceof ComposeScreen)) return menuCap;
        int refreshRate = McWindow.refreshRate();
        if (refreshRate <= 0) refreshRate = FALLBACK_MONITOR_REFRESH_RATE;
        // Example: a 144 Hz monitor gives max(30, 144 + 60) = 204. A refresh rate of 0 falls back
        // to 60 and gives 120.
        return Math.max(menuCap, refreshRate + MAIN_MENU_FPS_HEADROOM);
    }

    /**
     * This also applies on every return of the method, in or out of a world, so a requested limit
     * is a ceiling everywhere. With no request, the value passes through unchanged.
     */
    @ModifyReturnValue(method = "m_53086118", at = @At("RETURN"))
    private int polycompose$capFramerate(int original) {
        Integer limit = ComposeHost.requestedFramerate();
        return limit != null ? Math.min(original, limit) : original;
    }
}
