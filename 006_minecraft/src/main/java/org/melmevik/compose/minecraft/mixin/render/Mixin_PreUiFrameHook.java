/*
 * Runs McFrameHooks.runBeforeUi at the very start of method_99006 in class_757, before any of that
 * method's own code executes, on every invocation.
 */
package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.class_757;

import org.melmevik.compose.minecraft.preview.McFrameHooks;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public class Mixin_PreUiFrameHook {
    @Inject(method = "method_99006", at = @At("HEAD"))
    private void polycompose$beforeUi(CallbackInfo ci) {
        McFrameHooks.runBeforeUi();
    }
}
