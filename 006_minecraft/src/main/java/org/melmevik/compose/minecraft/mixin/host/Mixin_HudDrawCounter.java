/*
 * Declares a mixin on class_287 that adds no fields, methods or injections.
 */
package org.melmevik.compose.minecraft.mixin.host;

import net.minecraft.class_287;

import org.spongepowered.asm.mixin.Mixin;

@Mixin({class_287.class})
public class Mixin_HudDrawCounter {
}
