package org.melmevik.compose.minecraft.mixin;

import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

import org.melmevik.compose.minecraft.PolyComposeMixinPlugin;
import org.melmevik.compose.minecraft.platform.HostEvents;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// fires the host's resource reload event once a reload finishes successfully
@Mixin(ReloadableResourceManager.class)
public class Mixin_HostReload {
    /**
     * RETURN fires once the reload instance exists but before the reload finishes, so the work
     * waits on done().
     */
    @Inject(method = "createReload", at = @At("RETURN"))
    private void polycompose$onReload(CallbackInfoReturnable<ReloadInstance> cir) {
        cir.getReturnValue().done().whenComplete((unused, error) -> {
            // A failed reload fires nothing, not even the pseudo-target report.
            if (error != null) return;
            // one-shot check: reports optional hooks whose target class never appeared
            PolyComposeMixinPlugin.reportMissingPseudoTargets();
            HostEvents.postResourcesReloaded();
        });
    }
}
