package org.melmevik.compose.minecraft.mixin;

import net.minecraft.client.Minecraft;

import org.melmevik.compose.minecraft.platform.HostEvents;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Posts the host's client-tick event at the end of every client tick.
 */
@Mixin(Minecraft.class)
public class Mixin_HostTick {

    /**
     * Runs at TAIL, just before the method's final return, so a return earlier in the tick skips
     * this post.
     */
    @Inject(method = "m_67975642", at = @At("TAIL"))
    private void polycompose$tickEnd(CallbackInfo ci) {
        HostEvents.postClientTick();
    }
}
