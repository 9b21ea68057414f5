package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.melmevik.compose.minecraft.render.FramePresentHooks;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs {@link FramePresentHooks} at the start of {@code class_276.method_1237}, but only when it is
 * called on the client's main render target.
 */
@Mixin(value = class_276.class, priority = 700)
public class Mixin_FramePresentHooks {
    @Inject(method = "method_1237", at = @At("HEAD"))
    private void polycompose$beforePresent(CallbackInfo ci) {
        class_276 self = (class_276) (Object) this;
        class_310 client = class_310.method_1551();
        // Calls on any other class_276, or made while no client instance exists, return early, so
        // the hooks only see the main target.
        if (client == null || self != client.method_1522()) {
            return;
        }
        FramePresentHooks.run();
    }
}
