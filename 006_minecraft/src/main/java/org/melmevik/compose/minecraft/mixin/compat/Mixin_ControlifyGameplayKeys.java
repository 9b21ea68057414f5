package org.melmevik.compose.minecraft.mixin.compat;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import dev.isxander.controlify.bindings.KeyMappingHandle;

import org.melmevik.compose.minecraft.compat.controlify.GameplayCapture;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Controlify presses the bound vanilla KeyMapping through
 * {@code KeyMappingHandle.controlify$setPressed}. Drop a press while hosted UI has
 * gameplay captured; releases always go through.
 */
@Pseudo
@Mixin(targets = "dev.isxander.controlify.bindings.output.KeyMappingEmulationOutput", remap = false)
public class Mixin_ControlifyGameplayKeys {

    @WrapWithCondition(method = "push",
        at = @At(value = "INVOKE",
            target = "Ldev/isxander/controlify/bindings/KeyMappingHandle;controlify$setPressed(Z)V"))
    private boolean polycompose$blockCapturedPress(KeyMappingHandle instance, boolean pressed) {
        // Returning false skips setPressed. Releases always pass, so a key pressed before capture
        // is never left held down. Presses pass only while gameplay is not blocked.
        return !pressed || !GameplayCapture.blocksGameplay();
    }
}
