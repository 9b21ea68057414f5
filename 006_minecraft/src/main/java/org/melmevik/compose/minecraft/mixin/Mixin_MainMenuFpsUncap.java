package org.melmevik.compose.minecraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.platform.FramerateLimitTracker;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.melmevik.compose.host.ComposeHost;
import org.melmevik.compose.minecraft.platform.McScreens;
import org.melmevik.compose.minecraft.platform.McWindow;
import org.melmevik.compose.minecraft.screen.ComposeScreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// lifts vanilla's out-of-world menu framerate cap for compose screens (or to the host's requested rate),
// and caps the overall limit at the host's requested rate
@SuppressWarnings("DataFlowIssue")
@Mixin(value = FramerateLimitTracker.class, priority = 1500)
public class Mixin_MainMenuFpsUncap {
    /**
     * On a 144 Hz monitor, a compose screen gets a cap of 144 + 60 = 204.
     */
    private static final int MAIN_MENU_FPS_HEADROOM = 60;
    private static final int FALLBACK_MONITOR_REFRESH_RATE = 60;

    /**
     * Replaces the 60 literal inside getFramerateLimit.
     */
    @ModifyExpressionValue(method = "getFramerateLimit", at = @At(value = "CONSTANT", args = "intValue=60"))
    private int polycompose$uncapMainMenu(int menuCap) {
        // Inside a world, the vanilla value stands.
        if (class_310.method_1551().field_1687 != null) return menuCap;
        class_437 screen = McScreens.current();
        if (screen == null) return menuCap;
        Integer limit = ComposeHost.requestedFramerate();
        // A host request wins on any screen, compose or not, and may be lower than 60.
        if (limit != null) return limit;
        if (!(screen instanceof ComposeScreen)) return menuCap;
        // monitor-driven: raise the menu cap to the screen's refresh rate plus headroom, never below the vanilla menu cap
        int refreshRate = McWindow.refreshRate();
        // A refresh rate of zero or below is treated as unknown. The fallback then gives 60 + 60 =
        // 120.
        if (refreshRate <= 0) refreshRate = FALLBACK_MONITOR_REFRESH_RATE;
        return Math.max(menuCap, refreshRate + MAIN_MENU_FPS_HEADROOM);
    }

    @ModifyReturnValue(method = "getFramerateLimit", at = @At("RETURN"))
    private int polycompose$capFramerate(int original) {
        Integer limit = ComposeHost.requestedFramerate();
        // This applies to every limit, in a world too. Math.min only ever lowers the value, so a
        // request above the vanilla limit has no effect here.
        return limit != null ? Math.min(original, limit) : original;
    }
}
