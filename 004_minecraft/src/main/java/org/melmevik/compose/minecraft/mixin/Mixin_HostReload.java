/*
 * Injects at the return of method_18232 and attaches a completion callback to the future obtained
 * from the returned value, so the work runs after the reload finishes instead of when it starts.
 */
package org.melmevik.compose.minecraft.mixin;

import net.minecraft.class_3304;
import net.minecraft.class_4011;

import org.melmevik.compose.minecraft.PolyComposeMixinPlugin;
import org.melmevik.compose.minecraft.platform.HostEvents;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Once a resource reload completes without failure, reports missing pseudo targets and posts the
// resources-reloaded event.
@Mixin(class_3304.class)
public class Mixin_HostReload {

    @Inject(method = "method_18232", at = @At("RETURN"))
    private void polycompose$onReload(final CallbackInfoReturnable<class_4011> cir) {
        cir.getReturnValue().method_18364()
                .whenComplete((result, failure) -> {
                    // Skipping on failure keeps the once-per-launch pseudo check from being used
                    // up by a failed reload.
                    if (failure != null) {
                        return;
                    }
                    PolyComposeMixinPlugin.reportMissingPseudoTargets();
                    HostEvents.postResourcesReloaded();
                });
    }
}
