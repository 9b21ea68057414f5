/*
 * Rewrites two values inside GuiRenderer's item-atlas blit: the packed color constant and the
 * newly built BlitRenderState. Both hooks act only when the item state is a GuiItemTintState, so
 * any other item state keeps vanilla's values.
 */
package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;

import org.melmevik.compose.minecraft.render.blaze.GuiItemTintState;
import org.melmevik.compose.minecraft.render.blaze.WarpedBlit;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Applies a {@link GuiItemTintState} item's tint color in place of vanilla's white at the
 * atlas-blit submit, and hands its warp and cut to the blit (see Mixin_BlitRenderStateWarp).
 */
@Mixin(GuiRenderer.class)
public class Mixin_GuiItemBlitTint {

    /**
     * -1 as a packed ARGB int is opaque white; for a tinted item it is replaced by the color
     * captured on the item state, so that color's alpha and channels reach the blit.
     */
    @ModifyExpressionValue(method = "submitBlitFromItemAtlas", at = @At(value = "CONSTANT", args = "intValue=-1"))
    private int polycompose$fadeItem(int original, @Local(argsOnly = true) GuiItemRenderState item) {
        return original == -1 && item instanceof GuiItemTintState tint ? tint.polycompose$tint() : original;
    }

    /**
     * The cast relies on BlitRenderState implementing WarpedBlit through its own mixin; the cut
     * also receives the item's x and y so it can be placed relative to the item's position on
     * screen.
     */
    @ModifyExpressionValue(method = "submitBlitFromItemAtlas", at = @At(value = "NEW", target = "net/minecraft/client/renderer/state/gui/BlitRenderState"))
    private BlitRenderState polycompose$warpItem(BlitRenderState blit, @Local(argsOnly = true) GuiItemRenderState item) {
        if (item instanceof GuiItemTintState tint) {
            WarpedBlit warped = (WarpedBlit) blit;
            warped.polycompose$setWarp(tint.polycompose$warp());
            warped.polycompose$setCut(tint.polycompose$cut(), item.x(), item.y());
        }
        return blit;
    }
}
