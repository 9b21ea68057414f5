// Stand-in for Minecraft's shader manager (intermediary class_10151), for running the mod without the game:
// shader sources are assets/<namespace>/shaders/<path>.vsh|.fsh and post effects assets/<namespace>/post_effect/
// <path>.json, read through the resource manager. A post effect file reads
//   {"targets": {"<id>": {...}, ...}, "passes": [{"vertex_shader": "<id>", "fragment_shader": "<id>",
//     "inputs": [{"sampler_name": "In", "target": "<id>"}], "output": "<id>", "uniforms": {"<block>": [<float>, ...]}}, ...]}
// (targets are the chain's own; a pass reading or writing any other target than main and those the caller allows
// makes the chain fail to load).
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.systems.RenderSystem;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_10151 {
    private final class_3300 resources;
    private volatile class_10170 config;
    private final Map<class_2960, Optional<class_279>> chains = new ConcurrentHashMap<>();

    public class_10151(class_3300 resources) {
        this.resources = resources;
        this.config = new class_10170(resources);
    }

    /** Drops loaded sources and chains (after a resource reload). */
    public void reload() {
        chains.values().forEach(c -> c.ifPresent(class_279::close));
        chains.clear();
        config = new class_10170(resources);
    }

    /** The source of shader [id] for [type], or null when there is none. */
    public String method_68496(class_2960 id, ShaderType type) { return config.method_68498(id, type); }

    /** The post effect [id], or null when it does not load; only [allowedTargets] may be written. */
    public class_279 method_62941(class_2960 id, Set<class_2960> allowedTargets) {
        return chains.computeIfAbsent(id, key -> Optional.ofNullable(load(key, allowedTargets))).orElse(null);
    }

    private class_279 load(class_2960 id, Set<class_2960> allowedTargets) {
        class_2960 file = class_2960.method_60655(id.method_12836(), "post_effect/" + id.method_12832() + ".json");
        Optional<class_3298> resource = resources.method_14486(file);
        if (resource.isEmpty()) return null;
        JsonObject root;
        try (InputStream in = resource.get().method_14482()) {
            root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return null;
        }
        List<class_2960> own = new ArrayList<>();
        if (root.has("targets")) {
            for (String target : root.getAsJsonObject("targets").keySet()) own.add(class_2960.method_12829(target));
        }
        List<class_283> passes = new ArrayList<>();
        JsonArray list = root.has("passes") ? root.getAsJsonArray("passes") : new JsonArray();
        for (int i = 0; i < list.size(); i++) {
            JsonObject pass = list.get(i).getAsJsonObject();
            List<String> used = new ArrayList<>();
            if (pass.has("output")) used.add(pass.get("output").getAsString());
            if (pass.has("inputs")) for (JsonElement in : pass.getAsJsonArray("inputs")) {
                if (in.getAsJsonObject().has("target")) used.add(in.getAsJsonObject().get("target").getAsString());
            }
            for (String target : used) {
                class_2960 t = class_2960.method_12829(target);
                if (t == null || !(own.contains(t) || t.equals(class_279.field_53104) || allowedTargets.contains(t))) return null;
            }
            class_2960 vertex = class_2960.method_12829(pass.get("vertex_shader").getAsString());
            class_2960 fragment = class_2960.method_12829(pass.get("fragment_shader").getAsString());
            RenderPipeline.Builder pipeline = RenderPipeline.builder(class_10799.field_56838)
                .withLocation(class_2960.method_60655(id.method_12836(), "pipeline/post/" + id.method_12832() + "/" + i))
                .withVertexShader(vertex)
                .withFragmentShader(fragment)
                .withSampler("InSampler");
            Map<String, GpuBuffer> uniforms = new LinkedHashMap<>();
            if (pass.has("uniforms")) {
                for (Map.Entry<String, JsonElement> u : pass.getAsJsonObject("uniforms").entrySet()) {
                    JsonArray values = u.getValue().getAsJsonArray();
                    ByteBuffer data = ByteBuffer.allocate(Math.max(16, values.size() * 4)).order(ByteOrder.nativeOrder());
                    for (JsonElement v : values) data.putFloat(v.getAsFloat());
                    data.position(0);
                    uniforms.put(u.getKey(), RenderSystem.getDevice().createBuffer(() -> id + " " + u.getKey(),
                        GpuBuffer.USAGE_UNIFORM, data));
                    pipeline.withUniform(u.getKey(), class_10789.field_60031);
                }
            }
            passes.add(new class_283(id + "/" + i, pipeline.build(), uniforms));
        }
        return new class_279(passes);
    }

    /** The shader sources of one resource generation (intermediary class_10151.class_10170). */
    public static class class_10170 {
        private final class_3300 resources;
        private final Map<String, Optional<String>> sources = new ConcurrentHashMap<>();

        public class_10170(class_3300 resources) { this.resources = resources; }

        /** The source of shader [id] for [type], or null when there is none. */
        public String method_68498(class_2960 id, ShaderType type) {
            String ext = type == ShaderType.VERTEX ? ".vsh" : ".fsh";
            return sources.computeIfAbsent(id + ext, k -> {
                class_2960 file = class_2960.method_60655(id.method_12836(), "shaders/" + id.method_12832() + ext);
                Optional<class_3298> resource = resources.method_14486(file);
                if (resource.isEmpty()) return Optional.empty();
                try (InputStream in = resource.get().method_14482()) {
                    return Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    return Optional.empty();
                }
            }).orElse(null);
        }
    }
}
