/*
 * Exposes three static pipeline snippet fields of the target class to mod code through static
 * accessor methods.
 */
package org.melmevik.compose.minecraft.mixin.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_10799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes vanilla's shared pipeline snippets. */
@Mixin(class_10799.class)
public interface RenderPipelinesAccessor {
    /**
     * Mixin replaces these bodies; the AssertionError is reached only if the accessor was not
     * applied.
     */
    @Accessor("field_56864")
    static RenderPipeline.Snippet polycompose$getGuiTexturedSnippet() {
        throw new AssertionError();
    }

    @Accessor("field_56856")
    static RenderPipeline.Snippet polycompose$getGuiTextSnippet() {
        throw new AssertionError();
    }

    @Accessor("field_56848")
    static RenderPipeline.Snippet polycompose$getFogSnippet() {
        throw new AssertionError();
    }
}
