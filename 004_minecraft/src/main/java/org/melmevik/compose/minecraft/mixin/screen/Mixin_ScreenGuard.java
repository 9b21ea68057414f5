/*
 * Vetoes screen switches on class_310: before method_1507 runs, the requested screen goes to
 * ScreenGuards, and a rejection leaves the current screen in place.
 */
package org.melmevik.compose.minecraft.mixin.screen;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.melmevik.compose.minecraft.platform.ScreenGuards;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels a screen change at {@code class_310.method_1507} when {@link ScreenGuards} rejects the
 * next screen.
 */
@Mixin(value = class_310.class, priority = 500)
public class Mixin_ScreenGuard {

    /**
     * Priority 500 is below the default of 1000, so this mixin is applied before default-priority
     * mixins on the same class.
     */
    @Inject(method = "method_1507", at = @At("HEAD"), cancellable = true)
    private void polycompose$guardScreen(class_437 next, CallbackInfo ci) {
        if (!ScreenGuards.allows(next)) ci.cancel();
    }
}
