package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.class_757;

import org.melmevik.compose.minecraft.preview.McFrameHooks;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public class Mixin_PreExtractFrameHook {
    /**
     * Runs just before the frame's GUI graphics is made, so the hooks finish before anything of this frame's GUI
     * is extracted into the render state.
     */
    @Inject(method = "method_99006", at = @At(value = "NEW", target = "net/minecraft/class_332"))
    private void polycompose$beforeExtract(CallbackInfo ci) {
        McFrameHooks.runBeforeExtract();
    }
}
