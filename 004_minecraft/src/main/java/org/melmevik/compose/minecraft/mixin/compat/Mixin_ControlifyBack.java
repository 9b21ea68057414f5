package org.melmevik.compose.minecraft.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_437;

import org.melmevik.compose.minecraft.compat.controlify.ControllerBridge;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes Controlify's "back" button through {@link ControllerBridge#consumeBack} before it closes the
 * screen; the screen is closed only when the back press was not consumed.
 */
@Pseudo
@Mixin(targets = "dev/isxander/controlify/screenop/ScreenProcessor", remap = false)
public class Mixin_ControlifyBack {

    /**
     * The class-level remap is off because the target is looked up by name. Remapping is turned
     * back on here so the game method name in the target resolves.
     */
    @WrapOperation(
            method = "handleButtons",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25419()V", remap = true)
    )
    private void polycompose$routeBack(final class_437 screen, final Operation<Void> original) {
        // When consumeBack returns true, the wrapped close is not called and the screen stays
        // open. Otherwise the original close runs unchanged.
        if (ControllerBridge.consumeBack(screen)) {
            return;
        }
        original.call(screen);
    }
}
