/*
 * Replaces Compose's desktop loadSvgPainter: the stream is read fully and the raw SVG bytes go to
 * OversampledSvgPainter, and the original loader is never called.
 */
package org.melmevik.compose.minecraft.mixin.fixes;

import androidx.compose.ui.graphics.painter.Painter;
import androidx.compose.ui.unit.Density;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.io.IOException;
import java.io.InputStream;

import org.melmevik.compose.host.OversampledSvgPainter;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "androidx.compose.ui.res.DesktopSvgResources_desktopKt", remap = false)
public class Mixin_ComposeSvgResources {

    /**
     * The 1.0f and null arguments are the same for every SVG, so the only inputs that change
     * between calls are the bytes and density.getDensity().
     */
    @WrapMethod(method = "loadSvgPainter")
    private static Painter polycompose$loadSvgPainter(InputStream inputStream, Density density, Operation<Painter> original) throws IOException {
        // Load SVGs through the oversampling painter at the given density.
        return new OversampledSvgPainter(inputStream.readAllBytes(), 1.0f, null, density.getDensity());
    }
}
