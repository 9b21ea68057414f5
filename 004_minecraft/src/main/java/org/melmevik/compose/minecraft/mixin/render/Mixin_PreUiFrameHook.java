package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.unmapped.C_03140863;

import org.melmevik.compose.minecraft.preview.McFrameHooks;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the registered before-UI frame hooks at the start of the UI pass.
 */
@Mixin(C_03140863.class)
public class Mixin_PreUiFrameHook {

    @Inject(method = "m_08357947", at = @At("HEAD"))
    private void polycompose$beforeUi(CallbackInfo ci) {
        // Runs at HEAD on every call, before any of m_08357947's own work; the hooks cannot cancel
        // it.
        McFrameHooks.runBeforeUi();
    }
}
