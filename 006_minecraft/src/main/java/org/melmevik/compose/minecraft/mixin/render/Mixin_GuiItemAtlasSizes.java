/*
 * Keeps one lazily built GuiItemAtlasSizes per GuiRenderer and ties it to vanilla's item-atlas
 * lifecycle. Just before vanilla prepares its own atlas, the sized atlases are prepared from the
 * same render state and cached GUI scale. Each item's slot lookup then tries that item's sized
 * atlas first and falls back to vanilla's atlas. End of frame, invalidation and renderer close are
 * forwarded to the holder after vanilla has handled them.
 */
package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.gui.render.GuiItemAtlas;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.melmevik.compose.minecraft.render.blaze.GuiItemAtlasSizes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes item slots to per-size atlases from {@link GuiItemAtlasSizes} when one applies, falling
 * back to vanilla's atlas otherwise, and ends, invalidates and closes those atlases alongside
 * vanilla's.
 */
@Mixin(GuiRenderer.class)
public abstract class Mixin_GuiItemAtlasSizes {

    @Shadow
    @Final
    private GuiRenderState renderState;

    @Shadow
    @Final
    private FeatureRenderDispatcher featureRenderDispatcher;

    @Shadow
    private int cachedGuiScale;

    /**
     * Stays null until the first item preparation, so the end, invalidate and close hooks skip it
     * until then; once created, the same instance is kept and reused by later frames, even after
     * close.
     */
    @Unique
    private GuiItemAtlasSizes polycompose$sizes;

    /**
     * Creates the holder on first use; its factory builds each GuiItemAtlas from the shadowed
     * feature dispatcher plus the two values the holder passes in.
     */
    @Unique
    private GuiItemAtlasSizes polycompose$sizes() {
        GuiItemAtlasSizes sizes = polycompose$sizes;
        if (sizes == null) {
            sizes = new GuiItemAtlasSizes((t, s) -> new GuiItemAtlas(featureRenderDispatcher, t, s));
            polycompose$sizes = sizes;
        }
        return sizes;
    }

    /**
     * Runs immediately before vanilla's prepareItemAtlas call, so the sized atlases are ready
     * before any slot lookup in the lambda below.
     */
    @Inject(method = "prepareItemElements", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/render/GuiRenderer;prepareItemAtlas(Ljava/util/Set;I)Lnet/minecraft/client/gui/render/GuiItemAtlas;"))
    private void polycompose$prepareSizedAtlases(CallbackInfo ci) {
        polycompose$sizes().prepare(renderState, cachedGuiScale);
    }

    /**
     * Reads the field directly rather than through the lazy getter, so no holder is created here;
     * a null holder, no atlas for this item, or a null slot from that atlas all send the item to
     * vanilla's atlas.
     */
    @WrapOperation(method = "lambda$prepareItemElements$0", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/render/GuiItemAtlas;getOrUpdate(Lnet/minecraft/client/renderer/item/TrackingItemStackRenderState;)Lnet/minecraft/client/gui/render/GuiItemAtlas$SlotView;"))
    private GuiItemAtlas.SlotView polycompose$sizedSlot(GuiItemAtlas atlas, TrackingItemStackRenderState item, Operation<GuiItemAtlas.SlotView> original, @Local(argsOnly = true) GuiItemRenderState itemState) {
        GuiItemAtlasSizes sizes = polycompose$sizes;
        GuiItemAtlas sized = sizes == null ? null : sizes.atlasFor(itemState);
        if (sized != null) {
            GuiItemAtlas.SlotView slot = sized.getOrUpdate(item);
            if (slot != null) return slot;
        }
        return original.call(atlas, item);
    }

    @Inject(method = "endFrame", at = @At("RETURN"))
    private void polycompose$endSizedAtlases(CallbackInfo ci) {
        if (polycompose$sizes != null) polycompose$sizes.endFrame();
    }

    /**
     * Invalidation closes the sized atlases rather than clearing them in place; the field is not
     * reset, so the next prepare works from the same holder.
     */
    @Inject(method = "invalidateItemAtlas", at = @At("RETURN"))
    private void polycompose$invalidateSizedAtlases(CallbackInfo ci) {
        if (polycompose$sizes != null) polycompose$sizes.close();
    }

    @Inject(method = "close", at = @At("RETURN"))
    private void polycompose$closeSizedAtlases(CallbackInfo ci) {
        if (polycompose$sizes != null) polycompose$sizes.close();
    }
}
