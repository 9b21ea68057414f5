/*
 * Wraps one call inside method_1523 with two injected callbacks: HostEvents gets a frame-start
 * event just before class_1041.method_15998 runs and a frame-end event just after it returns.
 */
package org.melmevik.compose.minecraft.mixin;

import net.minecraft.class_310;

import org.melmevik.compose.minecraft.platform.HostEvents;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public class Mixin_HostFrame {

    /**
     * With no shift given, this runs just before the targeted call, at each place method_1523
     * makes it.
     */
    @Inject(method = "method_1523",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1041;method_15998()V"))
    private void polycompose$frameStart(CallbackInfo ci) {
        HostEvents.postFrameStart();
    }

    /**
     * This uses the same target with shift AFTER, so it fires once that call returns; start and
     * end stay paired only while both targets are identical.
     */
    @Inject(method = "method_1523",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1041;method_15998()V", shift = At.Shift.AFTER))
    private void polycompose$frameEnd(CallbackInfo ci) {
        HostEvents.postFrameEnd();
    }
}
