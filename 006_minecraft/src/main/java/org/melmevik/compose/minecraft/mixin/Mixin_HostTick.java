/*
 * Posts the host's client-tick event at the end of class_310's method_99005, through HostEvents.
 */
package org.melmevik.compose.minecraft.mixin;

import net.minecraft.class_310;

import org.melmevik.compose.minecraft.platform.HostEvents;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public class Mixin_HostTick {
    /**
     * TAIL runs the hook only before the method's final return, so any earlier return skips the
     * tick event.
     */
    @Inject(method = "method_99005", at = @At("TAIL"))
    private void polycompose$tickEnd(CallbackInfo ci) {
        HostEvents.postClientTick();
    }
}
