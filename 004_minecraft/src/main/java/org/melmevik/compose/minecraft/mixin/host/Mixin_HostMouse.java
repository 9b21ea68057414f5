package org.melmevik.compose.minecraft.mixin.host;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.lwjgl.input.Mouse;
import org.melmevik.compose.minecraft.legacy.KeyCodes;
import org.melmevik.compose.minecraft.legacy.LegacyInputDrain;
import org.melmevik.compose.minecraft.platform.GameKeyRouter;
import org.melmevik.compose.minecraft.platform.LegacyInputDispatch;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.tomgirl.pylon.window.MouseSdl;

/**
 * Hides mouse button and wheel events consumed by Compose from the legacy game. Consumed
 * events are skipped and reading continues until an unconsumed event or the end of the
 * queue; events without a button or wheel movement always pass.
 */
@Mixin(value = org.lwjgl.input.Mouse.class, priority = 900, remap = false)
public class Mixin_HostMouse {

    @WrapOperation(method = "next", at = @At(value = "INVOKE", target = "Lpl/tomgirl/pylon/window/MouseSdl;nextMouseEvent()Lpl/tomgirl/pylon/window/MouseSdl$Event;"))
    private static MouseSdl.Event polycompose$skipConsumed(pl.tomgirl.pylon.window.MouseSdl sdl, Operation<MouseSdl.Event> original) {
        MouseSdl.Event event;
        do {
            // The drain check short-circuits before polycompose$legacyConsumed, so during a drain
            // the router never sees mouse events, unlike the keyboard path.
            event = original.call(sdl);
        // Nothing is consumed while draining.
        } while (event != null && !LegacyInputDrain.active && polycompose$legacyConsumed(event));

        return event;
    }

    /** Reports a mouse event that was not consumed and reached the game. */
    @Inject(method = "next", at = @At("RETURN"))
    private static void polycompose$passed(CallbackInfoReturnable<Boolean> cir) {
        // Reports only when an event was returned and no drain is active.
        if (cir.getReturnValue() && !LegacyInputDrain.active) LegacyInputDispatch.mousePassed();
    }

    @Unique
    private static boolean polycompose$legacyConsumed(MouseSdl.Event event) {
        // A non-negative button marks a button event, and its wheel delta is then ignored.
        if (event.button >= 0) return polycompose$buttonConsumed(KeyCodes.mouseFromLegacy(event.button), event.state);
        // Only vertical movement is routed: the horizontal component is always 0.
        return event.wheelDelta != 0D  && polycompose$scrollConsumed(0D, event.wheelDelta);
    }

    @Unique
    private static boolean polycompose$buttonConsumed(int button, boolean state) {
        return GameKeyRouter.consumeButton(button, state);
    }

    @Unique
    private static boolean polycompose$scrollConsumed(double x, double y) {
        return GameKeyRouter.consumeScroll(x, y);
    }
}
