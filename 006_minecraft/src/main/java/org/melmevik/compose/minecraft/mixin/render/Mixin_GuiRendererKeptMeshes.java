/*
 * Forwards element additions, list recording, draws, index-range draws and the start and end of
 * method_70890 to KeptMeshes or LiquidGlass. Additions are reported only while
 * KeptMeshes.submitted is set. Draws that KeptMeshes.execute claims skip vanilla's, and index
 * ranges holding glass are split by LiquidGlass. Two static fields, shared by every instance,
 * track frame nesting and any method_71290 call made outside a frame.
 */
package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_11228;
import net.minecraft.class_11244;
import net.minecraft.class_276;
import net.minecraft.class_8030;

import org.melmevik.compose.minecraft.compat.GnetumCompat;
import org.melmevik.compose.minecraft.render.GpuBackend;
import org.melmevik.compose.minecraft.render.GuiTargetRedirect;
import org.melmevik.compose.minecraft.render.blaze.BitmapTextures;
import org.melmevik.compose.minecraft.render.blaze.KeptMeshScissor;
import org.melmevik.compose.minecraft.render.blaze.KeptMeshes;
import org.melmevik.compose.minecraft.render.blaze.LiquidGlass;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@link KeptMeshes} and {@link LiquidGlass} into the GUI renderer's element recording,
 * drawing and frame boundaries.
 */
@Mixin(class_11228.class)
public class Mixin_GuiRendererKeptMeshes implements KeptMeshScissor {
    /**
     * Handed to both helpers after method_71292, and used to look up glass in each drawn index
     * range.
     */
    @Shadow
    @Final
    private List<?> field_59915;

    /** Nesting depth of {@code method_70890}. */
    @Unique private static int polycompose$renderDepth;

    /** Whether {@code method_71290} ran outside {@code method_70890}. */
    @Unique private static boolean polycompose$detachedPrepare;

    /**
     * Its size, read after an element is added, is what KeptMeshes and LiquidGlass receive along
     * with that element.
     */
    @Shadow
    @Final
    private List<?> field_60310;

    @Shadow
    private void method_70884(class_8030 bounds, RenderPass renderPass) {
        // Never runs: Mixin binds this @Shadow method to the target's own private method_70884.
        throw new AssertionError();
    }

    @Inject(method = "method_71287", at = @At("TAIL"))
    private void polycompose$noteKept(class_11244 element, CallbackInfo ci) {
        if (!KeptMeshes.submitted) {
            return;
        }
        // Read at TAIL, after the target method has run, so the size reflects any element it just
        // added.
        KeptMeshes.added(field_60310.size(), element);
        LiquidGlass.added(field_60310.size(), element);
    }

    @Inject(method = "method_71292", at = @At("TAIL"))
    private void polycompose$bindKept(CallbackInfo ci) {
        KeptMeshes.recorded(field_59915);
        LiquidGlass.recorded(field_59915);
    }

    @Inject(method = "method_70886", at = @At("HEAD"), cancellable = true)
    private void polycompose$drawKept(@Coerce Object draw, RenderPass renderPass, @Coerce Object indexBuffer,
            @Coerce Object indexType, CallbackInfo ci) {
        // A false result leaves vanilla's draw untouched; on true the call is cancelled below, so
        // vanilla's draw does not run.
        if (!KeptMeshes.execute(draw, renderPass, this)) {
            return;
        }
        if (GpuBackend.isVulkanMod()) {
            renderPass.setIndexBuffer(null, null);
        }
        ci.cancel();
    }

    /**
     * Draws the index range in pieces around any glass meshes it contains.
     */
    @WrapMethod(method = "method_71289")
    private void polycompose$splitForGlass(Supplier<String> name, class_276 target, GpuBufferSlice fog, GpuBufferSlice transform, GpuBuffer indexBuffer, VertexFormat.class_5595 indexType, int startIndex, int endIndex, Operation<Void> original) {
        // Ranges with no glass go straight to the original method with unchanged arguments.
        if (!LiquidGlass.has(field_59915, startIndex, endIndex)) {
            original.call(name, target, fog, transform, indexBuffer, indexType, startIndex, endIndex);
            return;
        }
        // The callback reruns the original for a sub-range from..to, keeping name, target, fog,
        // transform and index buffer unchanged.
        LiquidGlass.split(field_59915, startIndex, endIndex, target,
                (from, to) -> original.call(name, target, fog, transform, indexBuffer, indexType, from, to));
    }

    @Override
    public void polycompose$enableScissor(class_8030 bounds, RenderPass renderPass) {
        // Lets KeptMeshes.execute, which receives this renderer, apply a scissor through the
        // private method.
        method_70884(bounds, renderPass);
    }

    @Inject(method = "method_71290", at = @At("HEAD"))
    private void polycompose$notePrepare(CallbackInfo ci) {
        // Depth 0 means no method_70890 is on the stack, so this prepare belongs to no frame.
        if (polycompose$renderDepth == 0) {
            polycompose$detachedPrepare = true;
        }
    }

    @Inject(method = "method_70890", at = @At("HEAD"))
    private void polycompose$beginFrame(CallbackInfo ci) {
        // A prepare seen outside a frame closes the kept-mesh frame with false before the next
        // frame starts. Clearing the flag makes this fire once, even if several prepares ran.
        if (polycompose$detachedPrepare) {
            polycompose$detachedPrepare = false;
            KeptMeshes.endFrame(false);
        }
        // Incremented after the check, so a prepare inside this frame, at depth 1 or more, is not
        // flagged.
        polycompose$renderDepth++;
    }

    @Inject(method = "method_70890", at = @At("TAIL"))
    private void polycompose$endFrame(CallbackInfo ci) {
        polycompose$renderDepth--;
        // not while GnetumCompat is flushing mid-frame
        KeptMeshes.endFrame(!GnetumCompat.isFlushing());
        // only when no redirect target is active
        if (GuiTargetRedirect.target == null) {
            BitmapTextures.endFrame();
        }
        // LiquidGlass ends its frame every time, regardless of flushing or redirect.
        LiquidGlass.endFrame();
    }
}
