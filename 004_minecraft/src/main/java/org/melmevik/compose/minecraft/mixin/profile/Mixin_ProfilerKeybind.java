/*
 * At the start of class_315's method_1636, reassigns its field_1839 array to whatever
 * ProfilerKeybind.append returns for the current array, so the rest of that method sees the
 * appended entries.
 */
package org.melmevik.compose.minecraft.mixin.profile;

import net.minecraft.class_304;
import net.minecraft.class_315;

import org.melmevik.compose.minecraft.profile.ProfilerKeybind;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_315.class)
public class Mixin_ProfilerKeybind {

    /**
     * Mutable lets the injected handler assign a new array to this final field.
     */
    @Shadow @Final @Mutable public class_304[] field_1839;

    @Inject(method = "method_1636", at = @At("HEAD"))
    private void polycompose$addProfilerKey(CallbackInfo ci) {
        field_1839 = ProfilerKeybind.append(field_1839);
    }
}
