package org.melmevik.compose.minecraft.mixin.profile;

import net.minecraft.client.multiplayer.ClientPacketListener;

import org.melmevik.compose.minecraft.profile.ProfilerCommand;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts commands handled by {@link ProfilerCommand} on the client so they are not sent to
 * the server.
 */
@Mixin(ClientPacketListener.class)
public class Mixin_ProfilerCommand {

    /**
     * Runs before vanilla builds the packet, so a command that ProfilerCommand claims is cancelled
     * here and never reaches the server.
     */
    @Inject(method = "sendCommand", at = @At("HEAD"), cancellable = true)
    private void polycompose$clientCommand(String command, CallbackInfo ci) {
        // If handle returns false, vanilla sends the command unchanged.
        if (ProfilerCommand.handle(command)) ci.cancel();
    }
}
