/*
 * Static Mixin getters for three static RenderPipeline.Snippet fields of class_10799.
 */
package org.melmevik.compose.minecraft.mixin.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_10799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes stock render pipeline snippets so custom pipelines can reuse them.
 */
@Mixin(class_10799.class)
public interface RenderPipelinesAccessor {
    @Accessor("field_56864")
    static RenderPipeline.Snippet polycompose$getGuiTexturedSnippet() {
        // Never reached once applied: Mixin replaces a static accessor's body with a read of the
        // static field, so the throw only marks an unapplied mixin.
        throw new AssertionError();
    }

    @Accessor("field_61743")
    static RenderPipeline.Snippet polycompose$getGuiTextSnippet() {
        throw new AssertionError();
    }

    @Accessor("field_56848")
    static RenderPipeline.Snippet polycompose$getFogSnippet() {
        throw new AssertionError();
    }
}
