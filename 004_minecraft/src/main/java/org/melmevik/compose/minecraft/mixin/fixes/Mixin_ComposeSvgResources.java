/*
 * Replaces Compose's desktop `loadSvgPainter` so that each SVG resource is read fully into memory
 * and handed to `OversampledSvgPainter`; the original loader is never called.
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

/**
 * Loads Compose SVG resources as an `OversampledSvgPainter` at the given density.
 */
@Mixin(targets = "androidx/compose/ui/res/DesktopSvgResources_desktopKt", remap = false)
public class Mixin_ComposeSvgResources {
    @WrapMethod(method = "loadSvgPainter")
    private static Painter polycompose$loadSvgPainter(InputStream inputStream, Density density, Operation<Painter> original) throws IOException {
        // The stream is consumed but not closed. The `1` and null arguments are the same for every
        // resource, and only the density factor varies with the caller's `Density`.
        return new OversampledSvgPainter(inputStream.readAllBytes(), (float) 1, null, density.getDensity());
    }
}
