package org.melmevik.compose.minecraft.mixin.profile;

import net.minecraft.class_99001;

import org.melmevik.compose.minecraft.profile.ProfilerCommand;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts commands handled by {@link ProfilerCommand} on the client so they are not sent to
 * the server.
 */
@Mixin(class_99001.class)
public class Mixin_ProfilerCommand {

    /**
     * Runs before vanilla builds the packet, so a command that ProfilerCommand claims is cancelled
     * here and never reaches the server.
     */
    @Inject(method = "method_99002", at = @At("HEAD"), cancellable = true)
    private void polycompose$clientCommand(String command, CallbackInfo ci) {
        // If handle returns false, vanilla sends the command unchanged.
        if (ProfilerCommand.handle(command)) ci.cancel();
    }
}
