/*
 * Changes how oversized item previews are blitted in PictureInPictureRenderer.blitTexture when the
 * item's render state is a GuiItemTintState. A HEAD hook stores the item and its tint state in two
 * fields. A constant hook then swaps the -1 colour for the stored tint, and a NEW hook applies
 * warp and cut settings to the freshly built BlitRenderState. The NEW hook also clears both
 * fields, so the state only lasts for one blit.
 */
package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.OversizedItemRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.melmevik.compose.minecraft.render.blaze.GuiItemTintState;
import org.melmevik.compose.minecraft.render.blaze.WarpedBlit;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PictureInPictureRenderer.class, priority = 1100)
public class Mixin_OversizedItemBlitTint {
    /**
     * Set at the start of each blitTexture call and cleared once the blit is built; null means the
     * two later hooks leave the call unchanged.
     */
    @Unique
    private GuiItemTintState polycompose$blitTint;

    @Unique
    private OversizedItemRenderState polycompose$blitItem;

    @Inject(method = "blitTexture", at = @At("HEAD"))
    private void polycompose$captureItem(
        PictureInPictureRenderState state,
        GuiRenderState guiRenderState,
        CallbackInfo ci
    ) {
        // Both checks must pass before anything is captured; any other state resets the fields, so
        // a leftover value from an earlier call can never leak into this one.
        if (state instanceof OversizedItemRenderState item
            && item.guiItemRenderState() instanceof GuiItemTintState tint) {
            polycompose$blitItem = item;
            polycompose$blitTint = tint;
        } else {
            polycompose$blitItem = null;
            polycompose$blitTint = null;
        }
    }

    @ModifyExpressionValue(
        method = "blitTexture",
        at = @At(value = "CONSTANT", args = "intValue=-1")
    )
    private int polycompose$fadeItem(int tint) {
        GuiItemTintState state = polycompose$blitTint;
        // Only an unmodified -1 is replaced, so a value another injector has already changed
        // passes through untouched.
        if (tint == -1 && state != null) {
            return state.polycompose$tint();
        }
        return tint;
    }

    @ModifyExpressionValue(
        method = "blitTexture",
        at = @At(
            value = "NEW",
            target = "net/minecraft/client/renderer/state/gui/BlitRenderState"
        )
    )
    private BlitRenderState polycompose$warpItem(BlitRenderState blit) {
        GuiItemTintState tint = polycompose$blitTint;
        OversizedItemRenderState item = polycompose$blitItem;
        // The cut receives the item's GUI x and y, so it is positioned where the item sits on
        // screen.
        if (tint != null && item != null) {
            // The cast assumes every BlitRenderState also implements WarpedBlit; otherwise it
            // throws ClassCastException.
            WarpedBlit warped = (WarpedBlit) blit;
            warped.polycompose$setWarp(tint.polycompose$warp());
            warped.polycompose$setCut(
                tint.polycompose$cut(),
                item.guiItemRenderState().x(),
                item.guiItemRenderState().y()
            );
        }
        // Because the fields are cleared here, the constant hook tints only -1 values evaluated
        // before this blit is created.
        polycompose$blitItem = null;
        polycompose$blitTint = null;
        return blit;
    }
}
