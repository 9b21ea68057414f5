package org.melmevik.compose.minecraft;

import java.util.List;

/**
 * Plugin of the optional mixin config: lists the hooks of {@link PolyComposeMixinPlugin#optionalMixins()}
 * and reports the injectors that merged into a target but were never wired in.
 */
public class PolyComposeOptionalMixinPlugin extends PolyComposeMixinPlugin {
   @Override
   protected boolean isOptional() {
      return true;
   }

   @Override
   public List<String> getMixins() {
      return optionalMixins();
   }
}
