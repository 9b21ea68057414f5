/*
 * Lets other code reach a GlDevice's direct state access and framebuffer cache by casting the
 * device to this interface; Mixin generates each method as a call to the GlDevice method named in
 * its Invoker.
 */
package org.melmevik.compose.minecraft.mixin.blaze3d;

import com.mojang.blaze3d.opengl.DirectStateAccess;
import com.mojang.blaze3d.opengl.FrameBufferCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes GlDevice's direct state access and framebuffer cache.
 */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlDevice")
public interface GlDeviceAccessor {
    @Invoker("directStateAccess")
    DirectStateAccess polycompose$getDirectStateAccess();

    @Invoker("frameBufferCache")
    FrameBufferCache polycompose$getFrameBufferCache();
}
