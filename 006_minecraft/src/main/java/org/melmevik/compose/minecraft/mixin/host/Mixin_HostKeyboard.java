/*
 * Routes key and character events for the game's main window to GameKeyRouter before class_309's
 * own handlers run. Each injection sits at the start of its method and cancels the rest of it when
 * the router reports the event as consumed; events for any other window handle pass straight
 * through.
 */
package org.melmevik.compose.minecraft.mixin.host;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_309;

import org.melmevik.compose.host.KeyState;
import org.melmevik.compose.minecraft.platform.GameKeyRouter;
import org.melmevik.compose.minecraft.platform.McWindow;
import org.melmevik.compose.minecraft.screen.RawKeys;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
   value = {class_309.class},
   priority = 900
)
public class Mixin_HostKeyboard {
   @Inject(
      method = {"method_1466"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void polycompose$routeKey(long handle, int action, class_11908 event, CallbackInfo ci) {
      // The handle check comes first, so events for other windows never reach RawKeys or the
      // router.
      if (handle == McWindow.handle() && polycompose$consumed(event.comp_4795(), action)) {
         ci.cancel();
      }
   }

   @Inject(
      method = {"method_1457"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void polycompose$routeChar(long handle, class_11905 event, CallbackInfo ci) {
      if (handle == McWindow.handle() && GameKeyRouter.consumeChar(event.comp_4793())) {
         ci.cancel();
      }
   }

   @Unique
   private static boolean polycompose$consumed(int key, int action) {
      KeyState state;
      if (action == 1) {
         state = KeyState.Pressed;
      } else if (action == 0) {
         state = KeyState.Released;
      } else {
         if (action != 2) {
            return false;
         }

         state = KeyState.Repeated;
      }

      return polycompose$consumed(key, state);
   }

   @Unique
   private static boolean polycompose$consumed(int key, KeyState state) {
      // RawKeys is updated before the router decides, so it sees every mapped event, including
      // ones the game goes on to handle.
      RawKeys.onKey(key, state);
      return GameKeyRouter.consume(key, state);
   }
}
