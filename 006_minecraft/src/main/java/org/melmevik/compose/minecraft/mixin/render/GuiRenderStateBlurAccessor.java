/*
 * Mixin getter for class_11246's private int field_60314, which the shared-blur mixin compares
 * against Integer.MAX_VALUE.
 */
package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.class_11246;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_11246.class)
public interface GuiRenderStateBlurAccessor {
    @Accessor("field_60314")
    int polycompose$getFirstStratumAfterBlur();
}
