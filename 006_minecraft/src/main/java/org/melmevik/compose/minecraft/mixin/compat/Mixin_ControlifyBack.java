package org.melmevik.compose.minecraft.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.gui.screens.Screen;

import org.melmevik.compose.minecraft.compat.controlify.ControllerBridge;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Controlify handles its back action by calling {@code screen.onClose()} directly.
 * Route it through {@link ControllerBridge} first so the back can be consumed there;
 * otherwise the screen closes as usual.
 */
@Pseudo
@Mixin(targets = "dev.isxander.controlify.screenop.ScreenProcessor", remap = false)
public class Mixin_ControlifyBack {

    /**
     * Controlify may be absent, so its names stay unmapped; only the onClose target is remapped,
     * because it is a Minecraft method.
     */
    @WrapOperation(method = "handleButtons", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/Screen;onClose()V", remap = true))
    private void polycompose$routeBack(Screen screen, Operation<Void> original) {
        // A consumed back skips onClose entirely, so the screen stays open.
        if (ControllerBridge.consumeBack(screen)) return;
        original.call(screen);
    }
}
