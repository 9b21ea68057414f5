package org.melmevik.compose.minecraft.mixin.host;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.lwjgl.input.Keyboard;
import org.melmevik.compose.host.KeyState;
import org.melmevik.compose.minecraft.legacy.KeyCodes;
import org.melmevik.compose.minecraft.legacy.LegacyInputDrain;
import org.melmevik.compose.minecraft.platform.GameKeyRouter;
import org.melmevik.compose.minecraft.platform.LegacyInputDispatch;
import org.melmevik.compose.minecraft.screen.RawKeys;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides keyboard events consumed by Compose from the legacy game. `readNext` latches an
 * event, so `getEventKey`/`getEventKeyState` describe it here; consumed events are skipped
 * and reading continues until an unconsumed event or the end of the queue.
 */
@Mixin(value = org.lwjgl.input.Keyboard.class, priority = 900, remap = false)
public class Mixin_HostKeyboard {

    @WrapOperation(method = "next", at = @At(value = "INVOKE", target = "Lorg/lwjgl/input/Keyboard;readNext()Z"))
    private static boolean polycompose$skipConsumed(Operation<Boolean> original) {
        // One call to next can skip several consumed events. A false read ends the loop at an
        // empty queue.
        boolean read;
        do {
            read = original.call();
        } while (read && polycompose$legacyConsumed());

        return read;
    }

    /**
     * Reports a key event that was not consumed and reached the game.
     */
    @Inject(method = "next", at = @At("RETURN"))
    private static void polycompose$passed(CallbackInfoReturnable<Boolean> cir) {
        // Reports only when an event was actually returned, never during a drain.
        if (cir.getReturnValue() && !LegacyInputDrain.active) LegacyInputDispatch.keyboardPassed();
    }

    @Unique
    private static boolean polycompose$legacyConsumed() {
        int legacyKey = org.lwjgl.input.Keyboard.getEventKey();
        // Keys without a positive legacy code are never consumed and are not passed to the router.
        if (legacyKey <= 0) return false;
        int key = KeyCodes.fromLegacy(legacyKey).getValue();
        // The router sees the event before the drain and repeat checks, so it tracks even events
        // that are then let through.
        KeyState state = GameKeyRouter.legacyKey(key, org.lwjgl.input.Keyboard.getEventKeyState(), org.lwjgl.input.Keyboard.isRepeatEvent());
        // While draining, events are tracked but never consumed.
        if (LegacyInputDrain.active) return false;
        // When the game has repeats disabled, repeat events are passed through rather than
        // consumed.
        if (state == KeyState.Repeated && !org.lwjgl.input.Keyboard.areRepeatEventsEnabled()) return false;
        return polycompose$consumed(key, state);
    }

    @Unique
    private static boolean polycompose$consumed(int key, KeyState state) {
        // RawKeys only observes the key; consume() alone decides whether it is hidden.
        RawKeys.onKey(key, state);
        return GameKeyRouter.consume(key, state);
    }
}
