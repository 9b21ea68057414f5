/*
 * Empty class with no mixin annotation, members or injections.
 */
package org.melmevik.compose.minecraft.mixin.render;

public class Mixin_OverlayPass {}
