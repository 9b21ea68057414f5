/*
 * Targets the Minecraft client class but adds no fields, methods or injections.
 */
package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Minecraft.class)
public class Mixin_FramePresentHooks {}
