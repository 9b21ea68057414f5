// Stand-in for Minecraft's stock render pipelines and the snippets they are built from (intermediary
// class_10799), for running the mod without the game.
package net.minecraft;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * Each stock pipeline here is a plain static field, and this class keeps no registry of them,
 * unlike Minecraft's class, which registers every stock pipeline by location so the game can list
 * and precompile them.
 */
public final class class_10799 {
    /** Projection and global uniforms every pipeline here reads. */
    private static final RenderPipeline.Snippet MATRICES = RenderPipeline.builder()
        .withUniform("Projection", class_10789.field_60031)
        .withUniform("DynamicTransforms", class_10789.field_60031)
        .buildSnippet();

    /** The fog uniform block. */
    private static final RenderPipeline.Snippet field_56848 = RenderPipeline.builder()
        .withUniform("Fog", class_10789.field_60031)
        .buildSnippet();

    /** A full-screen pass without vertices: effects build on it with their own shaders. */
    public static final RenderPipeline.Snippet field_56838 = RenderPipeline.builder()
        .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.class_5596.field_27382)
        .buildSnippet();

    /** Textured GUI quads. */
    private static final RenderPipeline.Snippet field_56864 = RenderPipeline.builder(MATRICES)
        .withVertexShader("core/position_tex_color")
        .withFragmentShader("core/position_tex_color")
        .withSampler("Sampler0")
        .withBlend(BlendFunction.TRANSLUCENT)
        .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.class_5596.field_27382)
        .buildSnippet();

    /** GUI text glyphs (texture plus lightmap). */
    private static final RenderPipeline.Snippet field_61743 = RenderPipeline.builder(MATRICES)
        .withBlend(BlendFunction.TRANSLUCENT)
        .withVertexFormat(DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.class_5596.field_27382)
        .buildSnippet();

    /** Untextured GUI quads (fills). */
    public static final RenderPipeline GUI = RenderPipeline.builder(MATRICES)
        .withLocation("pipeline/gui")
        .withVertexShader("core/position_color")
        .withFragmentShader("core/position_color")
        .withBlend(BlendFunction.TRANSLUCENT)
        .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.class_5596.field_27382)
        .build();

    public static final RenderPipeline field_56883 = RenderPipeline.builder(field_56864)
        .withLocation("pipeline/gui_textured")
        .build();

    public static final RenderPipeline field_59968 = RenderPipeline.builder(field_56864)
        .withLocation("pipeline/gui_textured_premultiplied_alpha")
        .withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
        .build();

    public static final RenderPipeline field_61741 = RenderPipeline.builder(field_61743, field_56848)
        .withLocation("pipeline/gui_text")
        .withVertexShader("core/rendertype_text")
        .withFragmentShader("core/rendertype_text")
        .withSampler("Sampler0")
        .withSampler("Sampler2")
        .build();

    public static final RenderPipeline field_61742 = RenderPipeline.builder(field_61743, field_56848)
        .withLocation("pipeline/gui_text_intensity")
        .withVertexShader("core/rendertype_text_intensity")
        .withFragmentShader("core/rendertype_text_intensity")
        .withSampler("Sampler0")
        .withSampler("Sampler2")
        .build();

    /** Entities drawn by the feature dispatcher. */
    public static final RenderPipeline ENTITY = RenderPipeline.builder(MATRICES, field_56848)
        .withLocation("pipeline/entity_solid")
        .withVertexShader("core/entity")
        .withFragmentShader("core/entity")
        .withSampler("Sampler0")
        .withSampler("Sampler2")
        .withUniform("Lighting", class_10789.field_60031)
        .withVertexFormat(DefaultVertexFormat.NEW_ENTITY, VertexFormat.class_5596.field_27382)
        .build();

    private class_10799() {}
}
