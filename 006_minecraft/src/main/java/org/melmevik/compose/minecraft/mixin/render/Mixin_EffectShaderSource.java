package org.melmevik.compose.minecraft.mixin.render;

import com.mojang.blaze3d.shaders.ShaderType;

import net.minecraft.class_2960;

import org.melmevik.compose.minecraft.render.blaze.EffectShaders;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Supplies fragment shader sources from {@link EffectShaders} for ids in the {@code polycompose}
 * namespace. The injection uses {@code require = 0}, so a missing target is tolerated.
 */
@Pseudo
@Mixin(targets = "net/minecraft/class_10151$class_10170")
public class Mixin_EffectShaderSource {
    @Inject(method = "method_68498", at = @At("HEAD"), cancellable = true, require = 0)
    private void polycompose$effectSource(class_2960 id, ShaderType type, CallbackInfoReturnable<String> cir) {
        // Only fragment shaders in the polycompose namespace are served here; every other request
        // falls through untouched.
        if (type != ShaderType.FRAGMENT || !"polycompose".equals(id.method_12836())) {
            return;
        }
        // A null source leaves the call uncancelled, so an unknown polycompose id still reaches
        // the original lookup.
        String source = EffectShaders.source(id.method_12832());
        if (source != null) {
            cir.setReturnValue(source);
        }
    }
}
