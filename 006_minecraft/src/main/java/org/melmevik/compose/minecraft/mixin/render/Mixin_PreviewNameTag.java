package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.melmevik.compose.minecraft.preview.PreviewNameTag;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = LivingEntityRenderer.class, priority = 2000)
public class Mixin_PreviewNameTag {
    /**
     * While a preview is rendering, the preview flag fully decides visibility and the wrapped
     * original check is never called.
     */
    @WrapMethod(method = "shouldShowName(Lnet/minecraft/world/entity/LivingEntity;D)Z")
    private boolean polycompose$previewNameTag(
        LivingEntity entity,
        double distance,
        Operation<Boolean> original
    ) {
        if (PreviewNameTag.rendering) {
            return PreviewNameTag.show;
        }
        return original.call(entity, distance);
    }
}
