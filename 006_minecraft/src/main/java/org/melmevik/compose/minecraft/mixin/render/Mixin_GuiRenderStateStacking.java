package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.class_11246;
import net.minecraft.class_11384;
import net.minecraft.class_8030;

import org.jspecify.annotations.Nullable;
import org.melmevik.compose.minecraft.render.blaze.BlazeRenderer;
import org.melmevik.compose.minecraft.render.blaze.StackingGuiRenderState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Implements {@link StackingGuiRenderState}: while stacking is enabled, consecutive scissored
 * areas are folded together as long as they don't overlap what has been folded since the last
 * flush and none of them is a glass {@link BlazeRenderer.Mesh}.
 */
@Mixin(class_11246.class)
public abstract class Mixin_GuiRenderStateStacking implements StackingGuiRenderState {
    @Shadow
    private @Nullable class_8030 field_60455;

    @Shadow
    public abstract void method_71067();

    /**
     * -1 while stacking is off; otherwise the number of scissored areas seen since it was enabled.
     */
    @Unique private int polycompose$stacked = -1;

    /**
     * Union of the areas folded since the last flush.
     */
    @Unique private int polycompose$left;
    @Unique private int polycompose$top;
    @Unique private int polycompose$right;
    @Unique private int polycompose$bottom;

    /**
     * Whether a glass mesh was folded since the last flush.
     */
    @Unique private boolean polycompose$barrier;

    @Override
    public void polycompose$setStacking(boolean active) {
        // Re-enabling restarts the count, so the next scissored area reseeds the bounds instead of
        // folding into stale ones.
        polycompose$stacked = active ? 0 : -1;
    }

    /**
     * Setting a return value of true skips the original method body for this command; a plain
     * return leaves it untouched.
     */
    @Inject(method = "method_71531", at = @At("HEAD"), cancellable = true)
    private void polycompose$stack(class_11384 cmd, CallbackInfoReturnable<Boolean> cir) {
        if (polycompose$stacked < 0) {
            return;
        }
        class_8030 scissor = cmd.comp_4274();
        // Unscissored commands are not counted and leave the accumulated bounds as they are.
        if (scissor == null) {
            return;
        }
        // a glass mesh is never folded into or over
        boolean barrier = (Object) cmd instanceof BlazeRenderer.Mesh mesh && mesh.getGlass();
        // The first scissored area after enabling only seeds the bounds and is not cancelled, so
        // the original method still handles it.
        if (polycompose$stacked++ == 0) {
            polycompose$reset(scissor, barrier);
            return;
        }
        // Folding needs all three: the new area is not glass, nothing folded since the last flush
        // was glass, and no overlap.
        if (!barrier && !polycompose$barrier && !polycompose$overlaps(scissor)) {
            // fold: grow the accumulated bounds
            polycompose$left = Math.min(polycompose$left, scissor.method_49620());
            polycompose$top = Math.min(polycompose$top, scissor.method_49618());
            polycompose$right = Math.max(polycompose$right, scissor.method_49621());
            polycompose$bottom = Math.max(polycompose$bottom, scissor.method_49619());
        } else {
            // flush what has been folded and start over from this area
            method_71067();
            polycompose$reset(scissor, barrier);
        }
        // field_60455 is set to the latest area, not to the union of folded bounds.
        field_60455 = scissor;
        cir.setReturnValue(true);
    }

    @Unique
    private boolean polycompose$overlaps(class_8030 scissor) {
        // Comparisons are strict, so areas that only share an edge do not overlap: with bounds
        // spanning x 0 to 10, an area starting at x 10 can still be folded.
        return polycompose$left < scissor.method_49621() && scissor.method_49620() < polycompose$right
                && polycompose$top < scissor.method_49619() && scissor.method_49618() < polycompose$bottom;
    }

    @Unique
    private void polycompose$reset(class_8030 scissor, boolean barrier) {
        polycompose$left = scissor.method_49620();
        polycompose$top = scissor.method_49618();
        polycompose$right = scissor.method_49621();
        polycompose$bottom = scissor.method_49619();
        polycompose$barrier = barrier;
    }
}
