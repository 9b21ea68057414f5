// Stand-in for Minecraft's feature render dispatcher (draws the models submitted to its storage), for running the
// mod without the game. The callers reach it through the game renderer; the name is the stand-in's own. A model
// is drawn as the box of its bounding box, textured with the entity's texture, into the output override (when
// set) or the main target.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import org.joml.Matrix4f;

public class class_99025 {
    private final class_11659 storage;
    private long modelsDrawn;

    public class_99025(class_11659 storage) { this.storage = storage; }

    /** Where models are submitted. */
    public class_11659 method_73003() { return storage; }

    public long modelsDrawn() { return modelsDrawn; }

    /** Draws every submitted model and empties the storage. */
    public void method_73002() {
        class_310 client = class_310.method_1551();
        GpuDevice device = RenderSystem.getDevice();
        GpuTextureView color = RenderSystem.outputColorTextureOverride != null
            ? RenderSystem.outputColorTextureOverride : client.method_1522().method_71639();
        GpuTextureView depth = RenderSystem.outputDepthTextureOverride != null
            ? RenderSystem.outputDepthTextureOverride : client.method_1522().method_71640();
        for (class_11659.Submission s : storage.drain()) {
            try (class_287 builder = new class_287(VertexFormat.class_5596.field_27382, DefaultVertexFormat.NEW_ENTITY, 24)) {
                box(builder, s.pose(), s.state());
                try (GpuBuffer vertices = device.createBuffer(() -> "Entity model", GpuBuffer.USAGE_VERTEX, builder.vertexData());
                     RenderPass pass = device.createCommandEncoder().createRenderPass(() -> "Entity", color,
                         OptionalInt.empty(), depth, OptionalDouble.empty())) {
                    RenderSystem.class_5590 indices = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
                    pass.setPipeline(class_10799.ENTITY);
                    RenderSystem.bindDefaultUniforms(pass);
                    if (RenderSystem.getScissorStateForRenderTypeDraws().method_72091()) {
                        class_11219 sc = RenderSystem.getScissorStateForRenderTypeDraws();
                        pass.enableScissor(sc.method_72092(), sc.method_72093(), sc.method_72094(), sc.method_72095());
                    }
                    pass.bindTexture("Sampler0", client.method_1531().method_4619(s.state().texture).method_71659(),
                        RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
                    pass.bindTexture("Sampler2", client.field_1773.lightmapView(),
                        RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR));
                    pass.setVertexBuffer(0, vertices);
                    pass.setIndexBuffer(indices.method_68274(36), indices.method_31924());
                    pass.drawIndexed(0, 0, 36, 1);
                }
            }
            modelsDrawn++;
        }
    }

    /** The six faces of the state's bounding box, scaled by the model scale, turned by the body yaw. */
    private static void box(class_287 builder, Matrix4f pose, class_10042 state) {
        Matrix4f m = new Matrix4f(pose).rotateY((float) Math.toRadians(-state.field_53446)).scale(state.field_53453);
        float w = state.field_53329 / 2f;
        float h = state.field_53330;
        float[][] faces = {
            {-w, 0, -w, -w, h, -w, w, h, -w, w, 0, -w, 0, 0, -1},
            {w, 0, w, w, h, w, -w, h, w, -w, 0, w, 0, 0, 1},
            {-w, 0, w, -w, h, w, -w, h, -w, -w, 0, -w, -1, 0, 0},
            {w, 0, -w, w, h, -w, w, h, w, w, 0, w, 1, 0, 0},
            {-w, h, -w, -w, h, w, w, h, w, w, h, -w, 0, 1, 0},
            {-w, 0, w, -w, 0, -w, w, 0, -w, w, 0, w, 0, -1, 0},
        };
        float[][] uv = {{0, 1}, {0, 0}, {1, 0}, {1, 1}};
        for (float[] f : faces) {
            for (int i = 0; i < 4; i++) {
                builder.method_22918(m, f[i * 3], f[i * 3 + 1], f[i * 3 + 2]).method_39415(-1).method_22913(uv[i][0], uv[i][1])
                    .method_60796(0, 10).method_60803(state.field_61820).method_22914(f[12], f[13], f[14]);
            }
        }
    }
}
