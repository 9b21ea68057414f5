/*
 * Overrides the entity check C_71252617.m_00180693 while PreviewNameTag.rendering is set,
 * returning PreviewNameTag.show instead of running the original.
 */
package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.unmapped.C_71252617;
import net.minecraft.unmapped.C_74425583;

import org.melmevik.compose.minecraft.preview.PreviewNameTag;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Priority 2000 is above the default of 1000, so this mixin is applied after default-priority
 * mixins on the same class.
 */
@Mixin(value = C_71252617.class, priority = 2000)
public class Mixin_PreviewNameTag {
    @WrapMethod(method = "m_00180693(Lnet/minecraft/unmapped/C_74425583;)Z")
    private boolean polycompose$previewNameTag(C_74425583 entity, Operation<Boolean> original) {
        return PreviewNameTag.rendering ? PreviewNameTag.show : original.call(entity);
    }
}
