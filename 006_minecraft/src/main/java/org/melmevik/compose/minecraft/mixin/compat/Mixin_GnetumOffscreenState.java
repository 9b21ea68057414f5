/*
 * Adds an offscreen flag to class_11246 and wraps four of its methods so that, once the flag is
 * set, each runs between GnetumCompat.suppress and GnetumCompat.restore. The flag is set through
 * the GnetumOffscreenState interface this mixin implements, so other code can cast an instance and
 * mark it. The plugin adds this mixin only when the gnetum mod is loaded.
 */
package org.melmevik.compose.minecraft.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_11244;
import net.minecraft.class_11245;
import net.minecraft.class_11246;
import net.minecraft.class_11247;
import net.minecraft.class_11256;

import org.melmevik.compose.minecraft.compat.GnetumCompat;
import org.melmevik.compose.minecraft.compat.GnetumOffscreenState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(
   value = {class_11246.class},
   priority = 900
)
public abstract class Mixin_GnetumOffscreenState implements GnetumOffscreenState {
   @Unique
   private boolean polycompose$offscreen;

   @Override
   public void polycompose$markOffscreen() {
      this.polycompose$offscreen = true;
   }

   @WrapMethod(
      method = {"method_70919"}
   )
   private void polycompose$bypassGnetumElement(class_11244 state, Operation<Void> original) {
      if (this.polycompose$offscreen) {
         GnetumCompat.suppress();

         try {
            original.call(new Object[]{state});
         } finally {
            GnetumCompat.restore();
         }
      } else {
         original.call(new Object[]{state});
      }
   }

   @WrapMethod(
      method = {"method_70921"}
   )
   private void polycompose$bypassGnetumText(class_11247 state, Operation<Void> original) {
      if (this.polycompose$offscreen) {
         GnetumCompat.suppress();

         try {
            original.call(new Object[]{state});
         } finally {
            GnetumCompat.restore();
         }
      } else {
         original.call(new Object[]{state});
      }
   }

   @WrapMethod(
      method = {"method_70920"}
   )
   private void polycompose$bypassGnetumItem(class_11245 state, Operation<Void> original) {
      if (this.polycompose$offscreen) {
         GnetumCompat.suppress();

         try {
            original.call(new Object[]{state});
         } finally {
            GnetumCompat.restore();
         }
      } else {
         original.call(new Object[]{state});
      }
   }

   @WrapMethod(
      method = {"method_70922"}
   )
   private void polycompose$bypassGnetumPicture(class_11256 state, Operation<Void> original) {
      if (this.polycompose$offscreen) {
         GnetumCompat.suppress();

         try {
            original.call(new Object[]{state});
         } finally {
            GnetumCompat.restore();
         }
      } else {
         original.call(new Object[]{state});
      }
   }
}
