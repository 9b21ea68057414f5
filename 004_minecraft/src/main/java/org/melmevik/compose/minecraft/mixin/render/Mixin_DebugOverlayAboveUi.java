/*
 * Wraps one debug-overlay draw call inside C_97866173.m_94668477 with a condition, so GlHost
 * decides each time whether the call runs now or is held back.
 */
package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import net.minecraft.unmapped.C_43718703;
import net.minecraft.unmapped.C_53551716;
import net.minecraft.unmapped.C_97866173;

import org.melmevik.compose.minecraft.render.gl.GlHost;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips the debug overlay draw here whenever {@link GlHost} takes it over to draw it later.
 */
@Mixin(C_97866173.class)
public class Mixin_DebugOverlayAboveUi {

    @WrapWithCondition(
        method = "m_94668477",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_53551716;m_58915502(Lnet/minecraft/unmapped/C_43718703;)V")
    )
    private boolean polycompose$deferAboveUi(C_53551716 overlay, C_43718703 window) {
        // A true result from deferDebugScreen means GlHost kept the overlay for later, so false is
        // returned and the original call is skipped.
        return !GlHost.INSTANCE.deferDebugScreen(overlay);
    }
}
