/*
 * Calls GlHost.drawBeforeBlit inside class_310's method_1523, immediately before each call there
 * to class_276.method_1237, so host drawing happens before that step.
 */
package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.class_310;

import org.melmevik.compose.minecraft.render.gl.GlHost;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public class Mixin_GlHostPresent {

    /**
     * With require = 0, Mixin does not fail when the target call is absent; the host then never
     * draws from this hook.
     */
    @Inject(
            method = "method_1523",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_276;method_1237()V"
            ),
            require = 0
    )
    private void polycompose$beforeBlit(boolean tick, CallbackInfo ci) {
        GlHost.INSTANCE.drawBeforeBlit();
    }
}
