package org.melmevik.compose.minecraft.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.isxander.controlify.api.bind.InputBinding;

import org.melmevik.compose.minecraft.compat.controlify.GameplayCapture;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Mutes Controlify's in-game bindings while {@link GameplayCapture#suppresses} says hosted UI has the
 * controller: a muted binding reads as released, so gameplay neither moves nor acts on it.
 */
@Pseudo
@Mixin(targets = "dev.isxander.controlify.api.bind.InputBinding", remap = false)
public class Mixin_ControlifyGameplayBindings {

    @ModifyReturnValue(method = "digitalNow", at = @At("RETURN"))
    private boolean polycompose$muteDigital(boolean down) {
        return down && !GameplayCapture.suppresses((InputBinding) (Object) this);
    }

    @ModifyReturnValue(method = "justPressed", at = @At("RETURN"))
    private boolean polycompose$mutePress(boolean pressed) {
        return pressed && !GameplayCapture.suppresses((InputBinding) (Object) this);
    }

    @ModifyReturnValue(method = "analogueNow", at = @At("RETURN"))
    private float polycompose$muteAnalogue(float value) {
        // A muted axis reads as at rest.
        return value != 0f && GameplayCapture.suppresses((InputBinding) (Object) this) ? 0f : value;
    }
}
