/*
 * Adds one to the shared `GuiDrawCount.value` at the start of one draw method and two text methods
 * across two game classes, but only while `GuiDrawCount.counting` is set. Nothing here resets the
 * counter.
 */
package org.melmevik.compose.minecraft.mixin.host;

import net.minecraft.unmapped.C_23014920;
import net.minecraft.unmapped.C_93396801;

import org.melmevik.compose.minecraft.hud.GuiDrawCount;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Counts vanilla GUI draw and text calls while `GuiDrawCount` is counting.
 */
@Mixin({C_93396801.class, C_23014920.class})
public class Mixin_HudDrawCounter {

    @Inject(method = "m_90389466", at = @At("HEAD"))
    private void polycompose$countBegin(CallbackInfo ci) {
        // While counting is off, the call is ignored and the value stays as it was.
        if (GuiDrawCount.counting) GuiDrawCount.value++;
    }

    // The first name carries a full descriptor to select one overload. Counting happens at HEAD,
    // so a call is counted once even if it returns early.
    @Inject(method = {"m_11445413(Ljava/lang/String;FFIZ)I", "m_81783033"}, at = @At("HEAD"))
    private void polycompose$countText(CallbackInfoReturnable<Integer> cir) {
        if (GuiDrawCount.counting) GuiDrawCount.value++;
    }
}
