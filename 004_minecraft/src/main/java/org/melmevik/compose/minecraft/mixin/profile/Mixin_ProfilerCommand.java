package org.melmevik.compose.minecraft.mixin.profile;

import net.minecraft.unmapped.C_57778754;

import org.melmevik.compose.minecraft.profile.ProfilerCommand;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands slash-prefixed chat messages to {@link ProfilerCommand} and cancels the vanilla handling
 * when the profiler command consumed them; otherwise the message falls through unchanged.
 */
@Mixin(C_57778754.class)
public class Mixin_ProfilerCommand {

    /**
     * Injected at HEAD and cancellable, so cancelling skips the whole original method and the
     * message is not handled further by it.
     */
    @Inject(method = "m_83442988", at = @At("HEAD"), cancellable = true)
    private void polycompose$clientCommand(String message, CallbackInfo ci) {
        // Only slash-prefixed messages are offered, with the slash stripped; when handle returns
        // false the original method runs unchanged.
        if (!message.startsWith("/")) return;
        if (ProfilerCommand.handle(message.substring(1))) {
            ci.cancel();
        }
    }
}
