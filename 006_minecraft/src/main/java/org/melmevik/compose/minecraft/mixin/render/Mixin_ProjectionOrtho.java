/*
 * Keeps the width and height arguments of Projection.setupOrtho at their incoming values while
 * GuiTargetRedirect.target is non-null. Each parameter has two HEAD handlers: order 900 saves the
 * value into a Share-d local, and order 1100 returns the saved value when a redirect is active.
 * Width and height use separate shared slots, so the two pairs are independent.
 */
package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalFloatRef;

import net.minecraft.client.renderer.Projection;

import org.melmevik.compose.minecraft.render.GuiTargetRedirect;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Captures the ortho width and height before other injectors run and restores them afterwards
 * while the GUI is redirected to another target.
 */
@Mixin(Projection.class)
public class Mixin_ProjectionOrtho {
    /**
     * With argsOnly, ordinal 2 selects the third float parameter of setupOrtho(FFFFZ)V.
     */
    @ModifyVariable(
        method = "setupOrtho(FFFFZ)V",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 2,
        order = 900
    )
    private float polycompose$captureOrthoWidth(
        float width,
        @Share("orthoWidth") LocalFloatRef orthoWidth
    ) {
        orthoWidth.set(width);
        return width;
    }

    @ModifyVariable(
        method = "setupOrtho(FFFFZ)V",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 2,
        order = 1100
    )
    private float polycompose$restoreOrthoWidth(
        float width,
        @Share("orthoWidth") LocalFloatRef orthoWidth
    ) {
        // Example: if an injector at order 1000 turns width 320 into 640, this returns 320 while a
        // target is set, and 640 stays when the target is null.
        if (GuiTargetRedirect.target != null) {
            return orthoWidth.get();
        }
        return width;
    }

    /**
     * Ordinal 3 selects the fourth float parameter, which is handled the same way as width but in
     * its own orthoHeight slot.
     */
    @ModifyVariable(
        method = "setupOrtho(FFFFZ)V",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 3,
        order = 900
    )
    private float polycompose$captureOrthoHeight(
        float height,
        @Share("orthoHeight") LocalFloatRef orthoHeight
    ) {
        orthoHeight.set(height);
        return height;
    }

    @ModifyVariable(
        method = "setupOrtho(FFFFZ)V",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 3,
        order = 1100
    )
    private float polycompose$restoreOrthoHeight(
        float height,
        @Share("orthoHeight") LocalFloatRef orthoHeight
    ) {
        if (GuiTargetRedirect.target != null) {
            return orthoHeight.get();
        }
        return height;
    }
}
