/*
 * Wraps method_99004 of class_99003 so that, while PreviewNameTag.rendering is set, its boolean
 * result is taken from PreviewNameTag.show.
 */
package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_1309;
import net.minecraft.class_99003;

import org.melmevik.compose.minecraft.preview.PreviewNameTag;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = class_99003.class, priority = 2000)
public class Mixin_PreviewNameTag {
    @WrapMethod(method = "method_99004(Lnet/minecraft/class_1309;D)Z")
    private boolean polycompose$previewNameTag(
        class_1309 entity,
        double distance,
        Operation<Boolean> original
    ) {
        // While the flag is set the original method is skipped completely, so none of its logic
        // runs; otherwise it runs with the same entity and distance.
        if (PreviewNameTag.rendering) {
            return PreviewNameTag.show;
        }
        return original.call(entity, distance);
    }
}
