package org.melmevik.compose.minecraft.mixin.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_85740840;

import org.melmevik.compose.minecraft.platform.ScreenGuards;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels a screen change at {@code Minecraft.m_52715402} when {@link ScreenGuards} rejects the
 * next screen.
 */
@Mixin(value = Minecraft.class, priority = 500)
public class Mixin_ScreenGuard {

    /**
     * Priority 500 applies this mixin before the default 1000, and cancelling at HEAD means the
     * screen change does not happen.
     */
    @Inject(method = "m_52715402", at = @At("HEAD"), cancellable = true)
    private void polycompose$guardScreen(C_85740840 next, CallbackInfo ci) {
        if (!ScreenGuards.allows(next)) ci.cancel();
    }
}
