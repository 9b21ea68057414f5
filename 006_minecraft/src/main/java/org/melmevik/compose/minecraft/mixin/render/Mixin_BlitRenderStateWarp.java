/*
 * Adds per-instance cut and warp state to the blit render state and hooks the start of pipeline
 * and buildVertices to act on it. The WarpedBlit setters fill this state. When neither a cut nor a
 * warp is set, both hooks return without cancelling, so the blit renders as usual. The setters
 * must run before these methods are called for the state to take effect.
 */
package org.melmevik.compose.minecraft.mixin.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.state.gui.BlitRenderState;

import org.melmevik.compose.minecraft.render.blaze.GuiItemCut;
import org.melmevik.compose.minecraft.render.blaze.GuiItemWarp;
import org.melmevik.compose.minecraft.render.blaze.WarpedBlit;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a blit carry a cut or a warp. A cut swaps the blit's pipeline
 * and builds its own vertices; a warp replaces the blit's quad
 * vertices. A cut takes precedence over a warp.
 */
@Mixin(BlitRenderState.class)
public class Mixin_BlitRenderStateWarp implements WarpedBlit {
	/**
	 * Warp coordinates passed unchanged to GuiItemWarp.build; null leaves the original quad
	 * vertices in place.
	 */
	@Unique
	private float[] polycompose$warp;
	@Unique
	private GuiItemCut polycompose$cut;
	/**
	 * Item position stored together with the cut and passed on to its build call.
	 */
	@Unique
	private int polycompose$itemX, polycompose$itemY;

	@Override
	public void polycompose$setWarp(float[] coords) {
		this.polycompose$warp = coords;
	}

	@Override
	public void polycompose$setCut(GuiItemCut cut, int itemX, int itemY) {
		this.polycompose$cut = cut;
		this.polycompose$itemX = itemX;
		this.polycompose$itemY = itemY;
	}

	@Inject(method = "pipeline", at = @At("HEAD"), cancellable = true)
	private void polycompose$cutPipeline(CallbackInfoReturnable<RenderPipeline> cir) {
		if (polycompose$cut != null) cir.setReturnValue(polycompose$cut.pipeline);
	}

	@Inject(method = "buildVertices", at = @At("HEAD"), cancellable = true)
	private void polycompose$warpVertices(VertexConsumer vertexConsumer, CallbackInfo ci) {
		BlitRenderState self = (BlitRenderState) (Object) this;
		// The cut path gets neither the blit's pose nor its color, only its corners, UVs and the
		// item position.
		if (polycompose$cut != null) {
			polycompose$cut.build(vertexConsumer, self.x0(), self.y0(), self.x1(), self.y1(),
					self.u0(), self.u1(), self.v0(), self.v1(), polycompose$itemX, polycompose$itemY, 0f
			);
			ci.cancel();
			return;
		}
		if (polycompose$warp == null) return;
		GuiItemWarp.build(vertexConsumer, self.pose(), polycompose$warp, self.x0(), self.y0(), self.x1(), self.y1(),
				self.u0(), self.u1(), self.v0(), self.v1(), self.color(), 0f
		);
		// Cancelling at the head skips the original vertex building, so only the warped vertices
		// are emitted.
		ci.cancel();
	}
}
