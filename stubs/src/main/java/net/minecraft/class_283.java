// Stand-in for Minecraft's post-effect pass (a full-screen pipeline with its own uniforms), for running the mod
// without the game (intermediary class_283).
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.Map;
import java.util.OptionalInt;

public class class_283 implements AutoCloseable {
    private final String name;
    private final RenderPipeline field_56811;
    private final Map<String, GpuBuffer> field_60123;

    public class_283(String name, RenderPipeline pipeline, Map<String, GpuBuffer> customUniforms) {
        this.name = name;
        this.field_56811 = pipeline;
        this.field_60123 = customUniforms;
    }

    public String name() { return name; }

    /** Draws the pass over [output], sampling [input] as "InSampler". */
    public void draw(GpuTextureView input, GpuTextureView output) {
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
            .createRenderPass(() -> "Post pass " + name, output, OptionalInt.empty())) {
            pass.setPipeline(field_56811);
            RenderSystem.bindDefaultUniforms(pass);
            for (Map.Entry<String, GpuBuffer> uniform : field_60123.entrySet()) pass.setUniform(uniform.getKey(), uniform.getValue());
            // Binds a single input, always named InSampler and always linearly filtered, whereas
            // Minecraft's post pass binds each input it declares under that input's own sampler
            // name.
            pass.bindTexture("InSampler", input, RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR));
            pass.draw(0, 3);
        }
    }

    @Override
    public void close() { field_60123.values().forEach(GpuBuffer::close); }
}
