package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_11228;
import net.minecraft.class_276;

import org.melmevik.compose.minecraft.render.GuiTargetRedirect;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While {@link GuiTargetRedirect#target} is set, the GUI renderer draws into that target instead of the
 * client's main render target: every main-target lookup the renderer makes answers with the redirect.
 */
@Mixin(class_11228.class)
public class Mixin_GuiRendererLegacyTarget {
    @ModifyExpressionValue(
            method = "*",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_310;method_1522()Lnet/minecraft/class_276;")
    )
    private class_276 polycompose$redirectTarget(class_276 main) {
        // Read once, so the check and the returned value are the same target.
        class_276 redirect = GuiTargetRedirect.target;
        return redirect != null ? redirect : main;
    }
}
