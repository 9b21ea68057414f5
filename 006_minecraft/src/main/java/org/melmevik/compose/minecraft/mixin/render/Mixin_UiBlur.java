package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import net.minecraft.class_11228;
import net.minecraft.class_276;

import org.melmevik.compose.minecraft.render.GuiTargetRedirect;
import org.melmevik.compose.minecraft.render.blaze.UiBlur;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs {@link UiBlur} around the GUI renderer's frame: early at its start when the blur point was missed last
 * frame, at the blur stratum in place of the game's own blur when the blur is ours alone, and the frame
 * bookkeeping at its end. Frames drawn into a redirect target are not the screen's and are left alone.
 */
@Mixin(class_11228.class)
public class Mixin_UiBlur {
    @Inject(method = "method_70890", at = @At("HEAD"))
    private void polycompose$beforeGui(CallbackInfo ci) {
        if (GuiTargetRedirect.target == null) {
            UiBlur.beforeGuiRender();
        }
    }

    /**
     * Returning false skips the game's blur: the frame's blur already ran here into the UI blur target, and no
     * other request shares the point.
     */
    @WrapWithCondition(
            method = "method_70890",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11228;method_99012(Lnet/minecraft/class_276;)V")
    )
    private boolean polycompose$atBlur(class_11228 renderer, class_276 target) {
        if (GuiTargetRedirect.target != null) {
            return true;
        }
        return !UiBlur.processAtBlur();
    }

    @Inject(method = "method_70890", at = @At("RETURN"))
    private void polycompose$afterGui(CallbackInfo ci) {
        if (GuiTargetRedirect.target == null) {
            UiBlur.afterGuiRender();
        }
    }
}
