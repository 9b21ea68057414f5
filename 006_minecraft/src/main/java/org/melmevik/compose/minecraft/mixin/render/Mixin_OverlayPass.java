package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_332;
import net.minecraft.class_757;

import org.melmevik.compose.minecraft.render.blaze.BlazeOverlays;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the registered Compose overlays into the frame's GUI graphics once everything else has been submitted,
 * just before the GUI renderer draws the frame, so they sit above screens and the HUD.
 */
@Mixin(class_757.class)
public class Mixin_OverlayPass {
    @Inject(
            method = "method_99006",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11228;method_70890(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;)V")
    )
    private void polycompose$drawOverlays(CallbackInfo ci, @Local class_332 graphics) {
        BlazeOverlays.render(graphics);
    }
}
