package org.melmevik.compose.minecraft.mixin.render;

import java.util.List;

import net.minecraft.class_279;
import net.minecraft.class_283;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** {@code field_1497} is the chain's list of passes. */
@Mixin(class_279.class)
public interface PostChainAccessor {
    /**
     * Returns the chain's own list rather than a copy, so changes to it affect the chain.
     */
    @Accessor("field_1497")
    List<class_283> polycompose$getPasses();
}
