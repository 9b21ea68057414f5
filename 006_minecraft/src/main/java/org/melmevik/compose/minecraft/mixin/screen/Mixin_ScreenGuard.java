/*
 * Cancels Minecraft.setScreen at its head whenever ScreenGuards.allows rejects the requested
 * screen, so none of setScreen's body runs for that request.
 */
package org.melmevik.compose.minecraft.mixin.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.melmevik.compose.minecraft.platform.ScreenGuards;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Minecraft.class, priority = 500)
public class Mixin_ScreenGuard {
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void polycompose$guardScreen(Screen screen, CallbackInfo ci) {
        // The screen argument, which may be null, is passed to allows unchanged; when it is
        // allowed, the call goes on normally.
        if (!ScreenGuards.allows(screen)) ci.cancel();
    }
}
