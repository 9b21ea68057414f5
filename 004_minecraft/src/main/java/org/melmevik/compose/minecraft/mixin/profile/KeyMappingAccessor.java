/*
 * Gives static Mixin accessor access to class_304's field_1656 map of string keys to integer
 * values.
 */
package org.melmevik.compose.minecraft.mixin.profile;

import java.util.Map;

import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_304.class)
public interface KeyMappingAccessor {
    @Accessor("field_1656")
    static Map<String, Integer> polycompose$categorySortOrder() {
        throw new AssertionError();
    }
}
