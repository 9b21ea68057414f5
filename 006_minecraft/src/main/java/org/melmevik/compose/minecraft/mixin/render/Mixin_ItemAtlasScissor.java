package org.melmevik.compose.minecraft.mixin.render;

import com.llamalad7.mixinextras.expression.Expression;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.systems.RenderPass;

import net.minecraft.class_11228;
import net.minecraft.class_276;
import net.minecraft.class_8030;

import org.melmevik.compose.minecraft.render.GuiTargetRedirect;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Overrides the item atlas slot size with {@link GuiTargetRedirect#itemRenderSizePx} when set, and
 * maps scissor rectangles through {@link GuiTargetRedirect#scissorTransform} while one is active.
 */
@Mixin(class_11228.class)
public class Mixin_ItemAtlasScissor {
	@ModifyExpressionValue(method = "method_70892", at = @At("MIXINEXTRAS:EXPRESSION"))
	@Expression("16 * ?")
	private int polycompose$itemAtlasSlotSize(int atlasSize) {
		int override = GuiTargetRedirect.itemRenderSizePx;
		// Zero or a negative value means no override, and the original 16 * ? value is kept.
		return override > 0 ? override : atlasSize;
	}

	/**
	 * order 900 places this handler ahead of default-order injectors on method_70884, so
	 * cancelling here skips them too.
	 */
	@Inject(method = "method_70884", at = @At("HEAD"), cancellable = true, order = 900)
	private void polycompose$targetScissorBeforeScalers(class_8030 area, RenderPass pass, CallbackInfo ci) {
		GuiTargetRedirect.ScissorTransform t = GuiTargetRedirect.scissorTransform;
		if (t != null) {
			int[] s = polycompose$mapScissor(t, area);
			pass.enableScissor(s[0], s[1], s[2], s[3]);
			ci.cancel();
		}
	}

	/**
	 * Maps the area through the transform and, if a redirect target is set, clamps the result to
	 * the target's pixel bounds while keeping it at least one pixel wide and high.
	 */
	@Unique
	private static int[] polycompose$mapScissor(GuiTargetRedirect.ScissorTransform t, class_8030 area) {
		// map returns x, y, width and height, as the later sums s[0] + s[2] and s[1] + s[3] show.
		int[] s = t.map(area.method_49620(), area.method_49618(), area.method_49621(), area.method_49619());
		class_276 target = GuiTargetRedirect.target;
		if (target == null) {
			return s;
		}
		// Example: on a 100x50 target, mapped (90, 45, 30, 20) gives x0 90, y0 45, x1 100, y1 50,
		// so the scissor ends up 10 wide and 5 high.
		int x0 = polycompose$clamp(s[0], 0, target.field_1482 - 1);
		int y0 = polycompose$clamp(s[1], 0, target.field_1481 - 1);
		int x1 = polycompose$clamp(s[0] + s[2], x0 + 1, target.field_1482);
		int y1 = polycompose$clamp(s[1] + s[3], y0 + 1, target.field_1481);
		s[0] = x0;
		s[1] = y0;
		s[2] = x1 - x0;
		s[3] = y1 - y0;
		return s;
	}

	@Unique
	private static int polycompose$clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}
}
