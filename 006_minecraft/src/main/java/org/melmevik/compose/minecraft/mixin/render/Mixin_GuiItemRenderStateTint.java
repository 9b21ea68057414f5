/*
 * Gives every GuiItemRenderState the tint, warp, reserve and cut read from GuiItemTint's static
 * fields when it is constructed, plus a size slot that is filled in later. Code that sets
 * GuiItemTint before building an item state decides that item's values. Reassigning GuiItemTint
 * afterwards does not affect states already built.
 */
package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.client.renderer.state.gui.GuiItemRenderState;

import org.melmevik.compose.minecraft.render.blaze.GuiItemCut;
import org.melmevik.compose.minecraft.render.blaze.GuiItemSlotSizes;
import org.melmevik.compose.minecraft.render.blaze.GuiItemTint;
import org.melmevik.compose.minecraft.render.blaze.GuiItemTintState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Captures the current {@link GuiItemTint} values onto the item render state when it is built,
 * so later stages read them from the state.
 */
@Mixin(GuiItemRenderState.class)
public class Mixin_GuiItemRenderStateTint implements GuiItemTintState {

    @Unique
    private final int polycompose$tint = GuiItemTint.color;

    /**
     * Holds the array reference itself, so writes into that same array after construction are
     * still seen through polycompose$warp().
     */
    @Unique
    private final float[] polycompose$warp = GuiItemTint.warp;

    @Unique
    private final float polycompose$reservePx = GuiItemTint.reservePx;

    @Unique
    private final GuiItemCut polycompose$cut = GuiItemTint.cut;

    /**
     * Not set at construction; stays null until polycompose$setSize is called.
     */
    @Unique
    private GuiItemSlotSizes.Size<?> polycompose$size;

    @Override
    public int polycompose$tint() {
        return polycompose$tint;
    }

    @Override
    public float[] polycompose$warp() {
        return polycompose$warp;
    }

    @Override
    public float polycompose$reservePx() {
        return polycompose$reservePx;
    }

    @Override
    public GuiItemCut polycompose$cut() {
        return polycompose$cut;
    }

    @Override
    public GuiItemSlotSizes.Size<?> polycompose$size() {
        return polycompose$size;
    }

    @Override
    public void polycompose$setSize(GuiItemSlotSizes.Size<?> size) {
        polycompose$size = size;
    }
}
