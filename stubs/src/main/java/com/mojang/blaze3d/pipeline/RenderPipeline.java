// Stand-in for blaze3d's render pipeline (shaders, samplers, uniforms, blend and vertex layout of a draw), for
// running the mod without the game. Built from snippets the way the callers build theirs.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.class_10789;
import net.minecraft.class_2960;

public final class RenderPipeline {
    private final class_2960 location;
    private final class_2960 vertexShader;
    private final class_2960 fragmentShader;
    private final List<String> samplers;
    private final Map<String, class_10789> uniforms;
    private final Optional<BlendFunction> blend;
    private final VertexFormat vertexFormat;
    private final VertexFormat.class_5596 vertexFormatMode;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.samplers = Collections.unmodifiableList(new ArrayList<>(b.samplers));
        this.uniforms = Collections.unmodifiableMap(new LinkedHashMap<>(b.uniforms));
        this.blend = Optional.ofNullable(b.blend);
        // In this stub a missing vertex format or mode falls back to POSITION_TEX_COLOR and
        // VertexFormat.class_5596.field_27382. The game's builder instead refuses to build without
        // them.
        this.vertexFormat = b.vertexFormat != null ? b.vertexFormat : DefaultVertexFormat.POSITION_TEX_COLOR;
        this.vertexFormatMode = b.vertexFormatMode != null ? b.vertexFormatMode : VertexFormat.class_5596.field_27382;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) builder.withSnippet(snippet);
        return builder;
    }

    public class_2960 getLocation() { return location; }

    public class_2960 getVertexShader() { return vertexShader; }

    public class_2960 getFragmentShader() { return fragmentShader; }

    public List<String> getSamplers() { return samplers; }

    public Map<String, class_10789> getUniforms() { return uniforms; }

    public Optional<BlendFunction> getBlendFunction() { return blend; }

    public VertexFormat getVertexFormat() { return vertexFormat; }

    public VertexFormat.class_5596 getVertexFormatMode() { return vertexFormatMode; }

    @Override
    public String toString() { return "RenderPipeline[" + location + "]"; }

    /** A partial pipeline other pipelines are built on. */
    public record Snippet(
        class_2960 vertexShader,
        class_2960 fragmentShader,
        List<String> samplers,
        Map<String, class_10789> uniforms,
        BlendFunction blend,
        VertexFormat vertexFormat,
        VertexFormat.class_5596 vertexFormatMode
    ) {}

    public static final class Builder {
        private class_2960 location;
        private class_2960 vertexShader;
        private class_2960 fragmentShader;
        private final List<String> samplers = new ArrayList<>();
        private final Map<String, class_10789> uniforms = new LinkedHashMap<>();
        private BlendFunction blend;
        private VertexFormat vertexFormat;
        private VertexFormat.class_5596 vertexFormatMode;

        private Builder() {}

        void withSnippet(Snippet s) {
            if (s.vertexShader() != null) vertexShader = s.vertexShader();
            if (s.fragmentShader() != null) fragmentShader = s.fragmentShader();
            for (String sampler : s.samplers()) withSampler(sampler);
            uniforms.putAll(s.uniforms());
            if (s.blend() != null) blend = s.blend();
            if (s.vertexFormat() != null) vertexFormat = s.vertexFormat();
            if (s.vertexFormatMode() != null) vertexFormatMode = s.vertexFormatMode();
        }

        public Builder withLocation(String location) { return withLocation(class_2960.method_60656(location)); }

        public Builder withLocation(class_2960 location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String shader) { return withVertexShader(class_2960.method_60656(shader)); }

        public Builder withVertexShader(class_2960 shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) { return withFragmentShader(class_2960.method_60656(shader)); }

        public Builder withFragmentShader(class_2960 shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withSampler(String sampler) {
            if (!samplers.contains(sampler)) samplers.add(sampler);
            return this;
        }

        public Builder withUniform(String name, class_10789 type) {
            uniforms.put(name, type);
            return this;
        }

        public Builder withBlend(BlendFunction blend) {
            this.blend = blend;
            return this;
        }

        public Builder withoutBlend() {
            this.blend = null;
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 mode) {
            this.vertexFormat = format;
            this.vertexFormatMode = mode;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(vertexShader, fragmentShader, List.copyOf(samplers), Map.copyOf(uniforms), blend,
                vertexFormat, vertexFormatMode);
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("A pipeline needs a location");
            if (vertexShader == null || fragmentShader == null) {
                throw new IllegalStateException("Pipeline " + location + " needs a vertex and a fragment shader");
            }
            return new RenderPipeline(this);
        }
    }
}
