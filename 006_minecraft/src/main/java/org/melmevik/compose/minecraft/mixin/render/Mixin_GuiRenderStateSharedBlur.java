package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.class_11246;

import org.melmevik.compose.minecraft.render.blaze.UiBlur;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link UiBlur#mergeForeignBlur} fold another blur request into ours. The call is only
 * cancelled when the merge actually happened; otherwise vanilla handles it as usual.
 */
@Mixin(class_11246.class)
public class Mixin_GuiRenderStateSharedBlur {
    @Shadow
    private int field_60314;

    @Inject(method = "method_71299", at = @At("HEAD"), cancellable = true)
    private void polycompose$mergeBlur(CallbackInfo ci) {
        // The sentinel check runs first, so mergeForeignBlur is only asked when field_60314 is not
        // Integer.MAX_VALUE; a false result lets the original method run.
        if (field_60314 != Integer.MAX_VALUE && UiBlur.mergeForeignBlur(this)) {
            ci.cancel();
        }
    }
}
