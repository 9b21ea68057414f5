/*
 * Forces the blur mod's `shouldBlur` to return false for any `ComposeScreen` and leaves every
 * other screen to the mod's own check. `@Pseudo` lets this mixin load when the blur mod is absent.
 */
package org.melmevik.compose.minecraft.mixin.compat;

import net.minecraft.unmapped.C_85740840;

import org.melmevik.compose.minecraft.screen.ComposeScreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Disables the blur mod's GUI blur while a Compose screen is open.
 */
@Pseudo
@Mixin(targets = "eu/midnightdust/blur/BlurRenderer", remap = false)
public class Mixin_LegacyGuiBlur {
    @Inject(method = "shouldBlur", at = @At("HEAD"), cancellable = true)
    private static void polycompose$skipComposeScreens(C_85740840 screen, CallbackInfoReturnable<Boolean> cir) {
        // A value set on a cancellable head callback returns at once, so the mod's check never
        // runs for Compose screens. A null screen fails `instanceof` and falls through.
        if (screen instanceof ComposeScreen) cir.setReturnValue(false);
    }
}
