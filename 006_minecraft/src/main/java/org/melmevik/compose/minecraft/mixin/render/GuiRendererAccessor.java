/*
 * Getter and setter for the class_11246 stored in field_59914 of class_11228.
 */
package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.class_11228;
import net.minecraft.class_11246;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read/write access to a {@link class_11228}'s {@link class_11246}.
 */
@Mixin(class_11228.class)
public interface GuiRendererAccessor {
    @Accessor("field_59914")
    class_11246 polycompose$getRenderState();

    @Mutable
    @Accessor("field_59914")
    void polycompose$setRenderState(class_11246 state);
}
