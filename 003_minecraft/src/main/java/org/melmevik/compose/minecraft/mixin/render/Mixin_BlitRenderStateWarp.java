/*
 * Lets a blit render state carry either a warp array, or a cut together with an item position, set
 * through the WarpedBlit setters. At draw time a cut replaces both the pipeline and the vertices,
 * while a warp replaces only the vertices. With neither set, the vanilla code runs unchanged.
 */
package org.melmevik.compose.minecraft.mixin.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_11241;
import net.minecraft.class_4588;

import org.melmevik.compose.minecraft.render.blaze.GuiItemCut;
import org.melmevik.compose.minecraft.render.blaze.GuiItemWarp;
import org.melmevik.compose.minecraft.render.blaze.WarpedBlit;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Carries a {@link GuiItemWarp warp} or a {@link GuiItemCut cut} on a blit
 * render state, down to pipeline selection and vertex building.
 */
@Mixin(class_11241.class)
public class Mixin_BlitRenderStateWarp implements WarpedBlit {
    /**
     * Null means no warp is applied.
     */
    @Unique
    private float[] polycompose$warp;
    @Unique
    private GuiItemCut polycompose$cut;
    /**
     * Item position passed only to the cut's build; it is ignored when no cut is set.
     */
    @Unique
    private int polycompose$itemX;
    @Unique
    private int polycompose$itemY;

    @Override
    public void polycompose$setWarp(float[] warp) {
        polycompose$warp = warp;
    }

    @Override
    public void polycompose$setCut(GuiItemCut cut, int itemX, int itemY) {
        polycompose$cut = cut;
        polycompose$itemX = itemX;
        polycompose$itemY = itemY;
    }

    /** A cut state draws with the cut's own pipeline. */
    @Inject(method = "comp_4055", at = @At("HEAD"), cancellable = true)
    private void polycompose$cutPipeline(CallbackInfoReturnable<RenderPipeline> cir) {
        // When the cut is null the return value is left untouched, so the vanilla pipeline is
        // used.
        GuiItemCut cut = polycompose$cut;
        if (cut != null)
            cir.setReturnValue(cut.pipeline);
    }

    /**
     * Replaces the vanilla quad with the cut's or the warp's vertices, when
     * either is set.
     */
    @Inject(method = "method_70917", at = @At("HEAD"), cancellable = true)
    private void polycompose$warpVertices(class_4588 consumer, float z, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not declared as the target type;
        // at runtime this is the target instance.
        class_11241 self = (class_11241) (Object) this;
        GuiItemCut cut = polycompose$cut;
        // The cut is checked first, so when both a cut and a warp are set, the cut's vertices are
        // drawn and the warp is ignored.
        if (cut != null) {
            cut.build(consumer,
                    self.comp_4058(), self.comp_4059(), self.comp_4060(), self.comp_4061(),
                    self.comp_4063(), self.comp_4064(), self.comp_4065(), self.comp_4066(),
                    polycompose$itemX, polycompose$itemY, z);
            ci.cancel();
            return;
        }
        float[] warp = polycompose$warp;
        if (warp == null)
            return;
        GuiItemWarp.build(consumer, self.comp_4057(), warp,
                self.comp_4058(), self.comp_4059(), self.comp_4060(), self.comp_4061(),
                self.comp_4063(), self.comp_4064(), self.comp_4065(), self.comp_4066(),
                self.comp_4067(), z);
        // Cancelling skips the vanilla quad, so only the replacement vertices are emitted.
        ci.cancel();
    }
}
