/*
 * Mixin generates getters for four private fields of class_287. Casting an instance to this
 * interface and calling a method returns that field's current value.
 */
package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.class_287;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to a live buffer builder's internal vertex state.
 */
@Mixin(class_287.class)
public interface BufferBuilderAccessor {
    @Accessor("field_52072") long polycompose$getVertexPointer();

    @Accessor("field_1554") int polycompose$getVertices();

    @Accessor("field_52074") int polycompose$getVertexSize();

    @Accessor("field_52077") int polycompose$getElementsToFill();
}
