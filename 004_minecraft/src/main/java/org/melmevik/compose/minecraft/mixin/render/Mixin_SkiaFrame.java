package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.client.Minecraft;

import org.melmevik.compose.minecraft.render.gl.GlHost;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class Mixin_SkiaFrame {
    /**
     * Adjusts the skia surface to match the game window.
     *
     * @param width  The width of the game window.
     * @param height The height of the game window.
     */
    @Inject(method = "m_60801884", at = @At("TAIL"))
    void impl$onResize(int width, int height, CallbackInfo ci) {
        // Runs at TAIL, so the surface is rebuilt only after the original resize has completed.
        GlHost.INSTANCE.recreateSurface(width, height);
    }

    /**
     * Fires just before each call to C_06196994.m_00265154 within m_97212553, so GlHost draws
     * before that call runs.
     */
    @Inject(method = "m_97212553", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_06196994;m_00265154(II)V"))
    void impl$onDraw(CallbackInfo ci) {
        GlHost.INSTANCE.drawBeforeBlit();
    }
}
