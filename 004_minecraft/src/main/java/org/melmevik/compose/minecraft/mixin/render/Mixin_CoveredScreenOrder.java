/*
 * Hooks the head of class_437's method_47413 and hands the screen, mouse position and frame delta
 * to GlHost.deferCover, which decides whether the screen's normal drawing runs on this call.
 */
package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.melmevik.compose.minecraft.render.gl.GlHost;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the GL host defer drawing of a covered screen. */
@Mixin(class_437.class)
public class Mixin_CoveredScreenOrder {

    @Inject(method = "method_47413", at = @At("HEAD"), cancellable = true)
    private void polycompose$drawAfterCoveredScreen(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // A true result cancels the original method entirely; the cast through Object is needed
        // because this mixin class is not a class_437 at compile time.
        if (GlHost.INSTANCE.deferCover((class_437) (Object) this, mouseX, mouseY, delta)) ci.cancel();
    }
}
