/*
 * Mixin accessor interface that lets code read the private backend field of the frontend GPU
 * device by casting the device to this type.
 */
package org.melmevik.compose.minecraft.mixin.blaze3d;

import com.mojang.renderpearl.backend.api.GpuDeviceBackend;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the backend of the frontend GPU device.
 */
@Mixin(targets = "com.mojang.renderpearl.frontend.FrontendGpuDevice")
public interface GpuDeviceAccessor {
    @Accessor("backend")
    GpuDeviceBackend polycompose$getBackend();
}
