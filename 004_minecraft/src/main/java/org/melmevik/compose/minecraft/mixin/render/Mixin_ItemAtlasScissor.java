/*
 * Wraps the enableScissor call inside class_332's method_49698. With no scissor transform set, the
 * original coordinates pass through unchanged; otherwise the rectangle argument is mapped by the
 * transform and, when a redirect target exists, clamped to that target's size before the original
 * call.
 */
package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_276;
import net.minecraft.class_332;
import net.minecraft.class_8030;

import org.melmevik.compose.minecraft.render.GuiTargetRedirect;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Maps the GUI scissor rectangle through the redirect's scissor transform and clamps it to the redirected target's
 * bounds.
 */
@Mixin(class_332.class)
public class Mixin_ItemAtlasScissor {

    @WrapOperation(method = "method_49698",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;enableScissor(IIII)V"))
    private void polycompose$targetScissor(int x, int y, int w, int h, Operation<Void> original, class_8030 rectangle) {
        GuiTargetRedirect.ScissorTransform transform = GuiTargetRedirect.scissorTransform;
        if (transform == null) {
            original.call(x, y, w, h);
            return;
        }

        int[] mapped = polycompose$mapScissor(transform, rectangle);
        original.call(mapped[0], mapped[1], mapped[2], mapped[3]);
    }

    @Unique
    private static int[] polycompose$mapScissor(GuiTargetRedirect.ScissorTransform transform, class_8030 rectangle) {
        int[] mapped = transform.map(
                rectangle.method_49620(),
                rectangle.method_49618(),
                rectangle.method_49621(),
                rectangle.method_49619()
        );
        // Without a target there is nothing to clamp against, so the transform's result is
        // returned as is.
        class_276 target = GuiTargetRedirect.target;
        if (target == null) return mapped;

        // Start corners stay inside the target: with field_1482 = 100 and a mapped x of 150, x0
        // becomes 99.
        int x0 = polycompose$clamp(mapped[0], 0, target.field_1482 - 1);
        int y0 = polycompose$clamp(mapped[1], 0, target.field_1481 - 1);
        // The lower bound x0 + 1 keeps width at least one pixel: x 90, width 30 gives x1 = 100 and
        // width 10, and the x 150 case above gives x1 = 100 and width 1.
        int x1 = polycompose$clamp(mapped[0] + mapped[2], x0 + 1, target.field_1482);
        int y1 = polycompose$clamp(mapped[1] + mapped[3], y0 + 1, target.field_1481);
        mapped[0] = x0;
        mapped[1] = y0;
        // Converts clamped end corners back to the width and height form enableScissor takes.
        mapped[2] = x1 - x0;
        mapped[3] = y1 - y0;
        return mapped;
    }

    @Unique
    private static int polycompose$clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
