/*
 * Draws the renderer's item atlas once per ready slot size, in addition to the vanilla pass.
 * Before method_71290 calls method_70892, the sizes are assigned. After that call, each ready
 * size's Fields are swapped into the renderer's shadowed fields, method_70892 runs again with
 * GuiItemAtlasPasses.current set, and the fields are swapped back. During that run, the item
 * consumer is filtered and the slot-size expression is replaced. method_70879 ends the frame and
 * close releases the sizes.
 */
package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.expression.Expression;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_11228;
import net.minecraft.class_11245;
import net.minecraft.class_11246;
import net.minecraft.class_310;

import org.melmevik.compose.minecraft.render.blaze.GuiItemAtlasPasses;
import org.melmevik.compose.minecraft.render.blaze.GuiItemSlotSizes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws GUI items in one atlas pass per slot size. For each extra size the renderer's atlas
 * fields are swapped with that size's own set, the vanilla pass runs, and the fields are
 * swapped back.
 */
@Mixin(class_11228.class)
public class Mixin_GuiItemAtlasPasses {
    @Shadow
    @Final
    class_11246 field_59914;
    /**
     * Marked mutable so that polycompose$swap can reassign this final map.
     */
    @Shadow
    @Final
    @Mutable
    private Map<Object, Object> field_59913;
    @Shadow
    private GpuTexture field_59919;
    @Shadow
    private GpuTextureView field_60571;
    @Shadow
    private GpuTexture field_59920;
    @Shadow
    private GpuTextureView field_60570;
    @Shadow
    private int field_59922;
    @Shadow
    private int field_59923;
    @Shadow
    private void method_70892() {
        throw new AssertionError();
    }

    @Shadow
    private void method_70896() {
        throw new AssertionError();
    }
    /**
     * Created lazily on the first assign call and given polycompose$release, so it can run cleanup
     * on field sets it holds. It stays null until method_71290 first reaches method_70892, and
     * every other hook checks for that.
     */
    @Unique
    private GuiItemAtlasPasses polycompose$passes;

    @Inject(method = "method_71290", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11228;method_70892()V"))
    private void polycompose$assignSizes(CallbackInfo ci) {
        GuiItemAtlasPasses passes = polycompose$passes;
        if (passes == null) {
            passes = polycompose$passes = new GuiItemAtlasPasses(this::polycompose$release);
        }
        // Runs before every vanilla method_70892 call in method_71290, so sizes are assigned
        // against field_59914 ahead of the pass.
        passes.assign(field_59914, class_310.method_1551().method_22683().method_4495());
    }

    /**
     * After the vanilla pass, runs the same pass once for every ready slot size with that
     * size's fields swapped in.
     */
    @Inject(method = "method_71290", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11228;method_70892()V", shift = At.Shift.AFTER))
    private void polycompose$prepareSizedItems(CallbackInfo ci) {
        GuiItemAtlasPasses passes = polycompose$passes;
        // Skips when nothing has been assigned yet or a sized pass is already active, so sized
        // passes never nest.
        if (passes == null || GuiItemAtlasPasses.current != null) {
            return;
        }
        List<GuiItemSlotSizes.Size<GuiItemAtlasPasses.Fields>> ready = passes.ready();
        for (int index = 0; index < ready.size(); index++) {
            GuiItemSlotSizes.Size<GuiItemAtlasPasses.Fields> size = ready.get(index);
            GuiItemAtlasPasses.Fields fields = size.getHolder();
            // Swapping in before begin makes method_70892 read and write this size's textures,
            // positions and x/y.
            polycompose$swap(fields);
            GuiItemAtlasPasses.begin(field_59914, size);
            try {
                method_70892();
            } finally {
                GuiItemAtlasPasses.end();
                polycompose$swap(fields);
            }
        }
    }

    /** Runs the vanilla atlas cleanup on the given field set. */
    @Unique
    private void polycompose$release(GuiItemAtlasPasses.Fields stash) {
        // Swapping twice with the same stash is an identity on the live fields, so method_70896
        // acts only on the stash's values. Whatever it leaves behind is stored back into the
        // stash.
        polycompose$swap(stash);
        method_70896();
        polycompose$swap(stash);
    }

    /** Exchanges the atlas-related fields of the live set with the given one. */
    @Unique
    private void polycompose$swap(GuiItemAtlasPasses.Fields stash) {
        // Each field is exchanged, not copied, so a second call with the same stash restores both
        // sides exactly.
        Map<Object, Object> positions = field_59913;
        field_59913 = stash.positions;
        stash.positions = positions;
        GpuTexture atlas = field_59919;
        field_59919 = stash.atlas;
        stash.atlas = atlas;
        GpuTextureView atlasView = field_60571;
        field_60571 = stash.atlasView;
        stash.atlasView = atlasView;
        GpuTexture depth = field_59920;
        field_59920 = stash.depth;
        stash.depth = depth;
        GpuTextureView depthView = field_60570;
        field_60570 = stash.depthView;
        stash.depthView = depthView;
        int x = field_59922;
        field_59922 = stash.x;
        stash.x = x;
        int y = field_59923;
        field_59923 = stash.y;
        stash.y = y;
    }

    @ModifyArg(method = "method_70892", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11246;method_71064(Ljava/util/function/Consumer;)V"))
    private Consumer<class_11245> polycompose$passItems(Consumer<class_11245> consumer) {
        GuiItemAtlasPasses passes = polycompose$passes;
        // Inside method_70892, the consumer handed to method_71064 is wrapped so each pass sees
        // only its own items. Before any passes exist, it is left unchanged.
        return passes == null ? consumer : passes.filter(consumer);
    }

    /** Uses the current pass's slot size in place of the vanilla one. */
    @ModifyExpressionValue(method = "method_70892", at = @At("MIXINEXTRAS:EXPRESSION"))
    @Expression("16 * ?")
    private int polycompose$passSlotSize(int original) {
        // Replaces the whole product. For example, if the product is 16 * 2 = 32 and the current
        // pass has slot size 24, then 24 is used. With no active pass, the product stays 32.
        GuiItemSlotSizes.Size<?> pass = GuiItemAtlasPasses.current;
        return pass != null ? pass.getSlotSize() : original;
    }

    @Inject(method = "method_70879", at = @At("HEAD"))
    private void polycompose$endSizedFrame(CallbackInfo ci) {
        if (polycompose$passes != null) {
            // Called at the head of method_70879, before that method's own work.
            polycompose$passes.endFrame();
        }
    }

    @Inject(method = "close", at = @At("RETURN"))
    private void polycompose$closeSizes(CallbackInfo ci) {
        if (polycompose$passes != null) {
            // Runs after the vanilla close has returned, releasing the sized passes' resources.
            polycompose$passes.close();
        }
    }
}
