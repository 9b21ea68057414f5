/*
 * Routes mouse button and scroll events for the main window to GameKeyRouter and cancels the
 * game's handling when the router consumes them. Scroll gets two injections into the same method
 * start, one at the default order and one at order 1100, so other mods' handlers run after or
 * before it; GameKeyRouter.getScrollAfterOthers picks which injection acts, so each scroll event
 * is handled by exactly one of them.
 */
package org.melmevik.compose.minecraft.mixin.host;

import net.minecraft.class_11910;
import net.minecraft.class_312;

import org.melmevik.compose.minecraft.platform.GameKeyRouter;
import org.melmevik.compose.minecraft.platform.McWindow;
import org.melmevik.compose.minecraft.screen.RawScroll;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
   value = {class_312.class},
   priority = 900
)
public class Mixin_HostMouse {
   @Inject(
      method = {"method_1601"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void polycompose$routeButton(long window, class_11910 buttonInfo, int action, CallbackInfo ci) {
      if (window == McWindow.handle() && polycompose$buttonConsumed(buttonInfo.comp_4801(), action)) {
         ci.cancel();
      }
   }

   @Inject(
      method = {"method_1598"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void polycompose$routeScroll(long window, double x, double y, CallbackInfo ci) {
      if (!GameKeyRouter.getScrollAfterOthers()) {
         polycompose$scroll(window, x, y, ci);
      }
   }

   // A higher order places this handler after injectors of lower order at the same point, letting
   // other mods see the scroll first when that mode is selected.
   @Inject(
      method = {"method_1598"},
      at = {@At("HEAD")},
      cancellable = true,
      order = 1100
   )
   private void polycompose$routeScrollAfterOthers(long window, double x, double y, CallbackInfo ci) {
      if (GameKeyRouter.getScrollAfterOthers()) {
         polycompose$scroll(window, x, y, ci);
      }
   }

   @Unique
   private static void polycompose$scroll(long window, double x, double y, CallbackInfo ci) {
      // The raw offsets are stored for the main window whether or not the router consumes them.
      if (window == McWindow.handle()) {
         RawScroll.x = x;
         RawScroll.y = y;
         if (polycompose$scrollConsumed(x, y)) {
            ci.cancel();
         }
      }
   }

   @Unique
   private static boolean polycompose$buttonConsumed(int button, int action) {
      // Only actions 1 and 0 are routed, as pressed and released; any other action value passes
      // through to the game.
      if (action != 1 && action != 0) {
         return false;
      } else {
         return polycompose$buttonConsumed(button, action == 1);
      }
   }

   @Unique
   private static boolean polycompose$buttonConsumed(int button, boolean pressed) {
      return GameKeyRouter.consumeButton(button, pressed);
   }

   @Unique
   private static boolean polycompose$scrollConsumed(double x, double y) {
      return GameKeyRouter.consumeScroll(x, y);
   }
}
