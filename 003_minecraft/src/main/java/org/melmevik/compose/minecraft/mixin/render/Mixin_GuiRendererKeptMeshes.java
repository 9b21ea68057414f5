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
 * Hooks the gui renderer so kept meshes and liquid glass draw inside the
 * batched draws, and tracks frame begin and end for both.
 */
@Mixin(class_11228.class)
public class Mixin_GuiRendererKeptMeshes implements KeptMeshScissor {
    @Shadow
    @Final
    private List<?> field_59915;
    @Unique
    private static int polycompose$renderDepth;
    /** Set when a prepare ran outside a frame. */
    @Unique
    private static boolean polycompose$detachedPrepare;

    @Shadow
    private void method_70884(class_8030 area, RenderPass renderPass) {
        throw new AssertionError();
    }

    @Shadow
    @Final
    private List<?> field_60310;

    @Inject(method = "method_71287", at = @At("TAIL"))
    private void polycompose$noteKept(class_11244 element, int layer, CallbackInfo ci) {
        // Elements are passed on only while KeptMeshes.submitted is set. The size is read at TAIL,
        // after vanilla has handled the element.
        if (!KeptMeshes.submitted)
            return;
        KeptMeshes.added(field_60310.size(), element);
        LiquidGlass.added(field_60310.size(), element);
    }

    /**
     * Hands the recorded draws to the kept meshes and the glass.
     */
    @Inject(method = "method_71292", at = @At("TAIL"))
    private void polycompose$bindKept(CallbackInfo ci) {
        // Runs at TAIL, so field_59915 holds the complete recorded list.
        KeptMeshes.recorded(field_59915);
        LiquidGlass.recorded(field_59915);
    }

    /**
     * Lets the kept meshes take over a draw; when they do, the vanilla draw
     * is cancelled.
     */
    @Inject(method = "method_70886", at = @At("HEAD"), cancellable = true)
    private void polycompose$drawKept(
            @Coerce Object draw, RenderPass renderPass,
            @Coerce Object indexBuffer, @Coerce Object indexType, CallbackInfo ci) {
        // False means the kept meshes left this draw alone, and vanilla draws it.
        if (!KeptMeshes.execute(draw, renderPass, this))
            return;
        // Under VulkanMod the pass's index buffer binding is cleared.
        if (GpuBackend.isVulkanMod())
            renderPass.setIndexBuffer(null, null);
        // The vanilla draw is skipped only after the kept meshes have drawn it.
        ci.cancel();
    }

    /**
     * Splits the draw range around liquid glass when any lies inside it,
     * otherwise leaves the draw whole.
     */
    @WrapMethod(method = "method_71289")
    private void polycompose$splitForGlass(Supplier<String> label, class_276 mainRenderTarget,
            GpuBufferSlice fogBuffer, GpuBufferSlice dynamicTransforms, GpuBuffer indexBuffer,
            VertexFormat.class_5595 indexType, int startIndex, int endIndex, Operation<Void> original) {
        // Common case: no glass in range, so one unchanged call.
        if (!LiquidGlass.has(field_59915, startIndex, endIndex)) {
            original.call(label, mainRenderTarget, fogBuffer, dynamicTransforms, indexBuffer, indexType,
                    startIndex, endIndex);
            return;
        }
        // Each sub-range the glass leaves is drawn through the original method with the same
        // arguments apart from the indices.
        LiquidGlass.split(field_59915, startIndex, endIndex, mainRenderTarget,
                (from, to) -> original.call(label, mainRenderTarget, fogBuffer, dynamicTransforms,
                        indexBuffer, indexType, from, to));
    }

    @Override
    public void polycompose$enableScissor(class_8030 area, RenderPass renderPass) {
        // Exposes the private scissor method to KeptMeshes through the KeptMeshScissor interface.
        method_70884(area, renderPass);
    }

    /**
     * Notes a prepare that runs while no frame is being rendered.
     */
    @Inject(method = "method_71290", at = @At("HEAD"))
    private void polycompose$notePrepare(CallbackInfo ci) {
        // A depth of zero means no method_70890 call is in progress.
        if (polycompose$renderDepth == 0)
            polycompose$detachedPrepare = true;
    }

    /**
     * Opens a frame, first closing whatever a detached prepare left behind.
     */
    @Inject(method = "method_70890", at = @At("HEAD"))
    private void polycompose$beginFrame(CallbackInfo ci) {
        // The flag is cleared and leftover state is closed with endFrame(false) before the new
        // frame begins.
        if (polycompose$detachedPrepare) {
            polycompose$detachedPrepare = false;
            KeptMeshes.endFrame(false);
        }
        // Incremented after the cleanup, so the cleanup always sees the state from before this
        // frame.
        ++polycompose$renderDepth;
    }

    /**
     * Closes the frame for the kept meshes, bitmap textures and glass.
     */
    @Inject(method = "method_70890", at = @At("TAIL"))
    private void polycompose$endFrame(CallbackInfo ci) {
        --polycompose$renderDepth;
        // False is passed while Gnetum is flushing.
        KeptMeshes.endFrame(!GnetumCompat.isFlushing());
        // Only when the gui is not drawing into a redirected target.
        if (GuiTargetRedirect.target == null)
            BitmapTextures.endFrame();
        // The glass frame ends regardless of redirection.
        LiquidGlass.endFrame();
    }
}
