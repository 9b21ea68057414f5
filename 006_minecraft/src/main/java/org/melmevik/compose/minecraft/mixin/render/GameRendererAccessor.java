/*
 * Mixin-generated getters for two private fields of class_757, returning the class_11228 and
 * class_758 instances held by the object cast to this interface.
 */
package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.class_11228;
import net.minecraft.class_757;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_757.class)
public interface GameRendererAccessor {
    @Accessor("field_59965")
    class_11228 polycompose$getGuiRenderer();

    @Accessor("field_60793")
    class_758 polycompose$getFogRenderer();
}
