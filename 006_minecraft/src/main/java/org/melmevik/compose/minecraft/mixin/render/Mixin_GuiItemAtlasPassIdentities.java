package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.Set;

import net.minecraft.class_11246;

import org.melmevik.compose.minecraft.render.blaze.GuiItemAtlasPasses;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the sized item passes adjust the set of pass identities returned for a scene.
 */
@Mixin(class_11246.class)
public class Mixin_GuiItemAtlasPassIdentities {
    /**
     * The returned set replaces the vanilla one. The original is passed in so the helper can keep
     * or extend it.
     */
    @ModifyReturnValue(method = "method_71078", at = @At("RETURN"))
    private Set<Object> polycompose$passIdentities(Set<Object> original) {
        return GuiItemAtlasPasses.identities(this, original);
    }
}
