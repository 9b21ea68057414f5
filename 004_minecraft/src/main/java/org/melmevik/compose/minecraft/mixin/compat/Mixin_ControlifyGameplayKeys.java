package org.melmevik.compose.minecraft.mixin.compat;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import dev.isxander.controlify.bindings.KeyMappingHandle;

import org.melmevik.compose.minecraft.compat.controlify.GameplayCapture;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps Controlify from pressing gameplay key mappings while {@link GameplayCapture#blocksGameplay}
 * is set.
 */
@Pseudo
@Mixin(targets = "dev/isxander/controlify/bindings/output/KeyMappingEmulationOutput", remap = false)
public class Mixin_ControlifyGameplayKeys {

    /**
     * Drops presses while gameplay is blocked; releases always go through.
     */
    @WrapWithCondition(
            method = "push",
            at = @At(value = "INVOKE", target = "Ldev/isxander/controlify/bindings/KeyMappingHandle;controlify$setPressed(Z)V")
    )
    private boolean polycompose$blockCapturedPress(final KeyMappingHandle handle, final boolean pressed) {
        // Returning false skips the setPressed call. A release (pressed is false) always passes,
        // so a key pressed before gameplay was blocked can still be released.
        return !pressed || !GameplayCapture.blocksGameplay();
    }
}
