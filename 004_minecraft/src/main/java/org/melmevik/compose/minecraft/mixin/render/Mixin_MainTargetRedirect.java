/*
 * Lets GuiTargetRedirect replace the render target that Minecraft.m_17688331 returns, so callers
 * asking for it get the redirect while one is set.
 */
package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_06196994;

import org.melmevik.compose.minecraft.render.GuiTargetRedirect;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public class Mixin_MainTargetRedirect {
    @Inject(method = "m_17688331", at = @At("HEAD"), cancellable = true)
    private void polycompose$redirectMainTarget(CallbackInfoReturnable<C_06196994> cir) {
        C_06196994 override = GuiTargetRedirect.target;
        // Both a non-null redirect and a true m_33616981 are needed; otherwise the method runs and
        // returns its usual target.
        if (override != null && ((Minecraft) (Object) this).m_33616981()) {
            cir.setReturnValue(override);
        }
    }
}
