// Stand-in for Minecraft's GUI renderer (intermediary class_11228), for running the mod without the game: turns
// a GUI render state into meshes (items are first drawn into an item atlas, text is laid out into glyphs), uploads
// their vertices and draws them on the device in order, a render pass per stratum, with the frame's blur beneath
// its stratum. The draws of the last frame stay readable until the next one.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import org.joml.Matrix3x2f;
import org.joml.Matrix4f;

public class class_11228 implements AutoCloseable {
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final int ATLAS_CELLS = 16;
    private static final class_2960 BLUR = class_2960.method_60656("blur");

    private final class_11246 field_59914;
    /** This frame's draws, one per mesh of field_60310, in drawing order. */
    private final List<class_99039> field_59915 = new ArrayList<>();
    /** This frame's meshes, in drawing order. */
    private final List<class_99040> field_60310 = new ArrayList<>();
    private final class_99024 bufferSource;
    private final class_11659 submitNodeStorage;
    private final class_99025 featureRenderDispatcher;
    private final List<Function<class_11256, class_11244>> pictureRenderers;
    private final Map<com.mojang.blaze3d.vertex.VertexFormat, class_287> builders = new IdentityHashMap<>();
    private final Map<class_287, GpuBuffer> uploaded = new IdentityHashMap<>();
    private final class_11278 projection = new class_11278("gui", 1000f, 11000f, true);
    private PendingMesh pending;
    private int stratum;
    private GpuTexture itemAtlas;
    private GpuTextureView itemAtlasView;
    private int itemSlotSize;
    private int itemCellsUsed;
    private class_276 currentTarget;
    private GpuBuffer transforms;

    /** [pictureRenderers] turn picture-in-picture states into elements to draw (null: not theirs). */
    public class_11228(class_11246 state, class_99024 bufferSource, class_11659 submitNodeStorage,
                       class_99025 featureRenderDispatcher, List<Function<class_11256, class_11244>> pictureRenderers) {
        this.field_59914 = state;
        this.bufferSource = bufferSource;
        this.submitNodeStorage = submitNodeStorage;
        this.featureRenderDispatcher = featureRenderDispatcher;
        this.pictureRenderers = pictureRenderers;
    }

    public class_11246 renderState() { return field_59914; }

    /** The draws of the frame (until the next one starts). */
    public List<class_99039> draws() { return Collections.unmodifiableList(field_59915); }

    /** Renders the render state into the client's main target with [fog]. */
    public void method_70890(GpuBufferSlice fog) {
        method_71290();
        method_71292();
        class_276 target = class_310.method_1551().method_1522();
        if (field_59915.isEmpty()) return;
        class_1041 window = class_310.method_1551().method_22683();
        float scale = window.method_4495();
        GpuBufferSlice projectionSlice = projection.method_71092(target.field_1482 / scale, target.field_1481 / scale);
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(projectionSlice, class_10366.field_54954);
        try {
            int maxIndices = 0;
            for (class_99039 draw : field_59915) maxIndices = Math.max(maxIndices, draw.indexCount());
            RenderSystem.class_5590 indices = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
            GpuBuffer indexBuffer = indices.method_68274(maxIndices);
            int blurStratum = field_59914.blurStratum();
            int start = 0;
            boolean blurred = false;
            while (start < field_59915.size()) {
                int s = field_59915.get(start).stratum();
                int end = start;
                while (end < field_59915.size() && field_59915.get(end).stratum() == s) end++;
                if (!blurred && s >= blurStratum) {
                    method_99012(target);
                    blurred = true;
                }
                method_71289(() -> "GUI stratum " + s, target, fog, transforms(), indexBuffer, indices.method_31924(), start, end);
                start = end;
            }
            if (!blurred && blurStratum != Integer.MAX_VALUE) method_99012(target);
        } finally {
            RenderSystem.restoreProjectionMatrix();
        }
    }

    /** Ends the frame: the render state is cleared for the next one. */
    public void method_70879() {
        field_59914.reset();
        itemCellsUsed = 0;
    }

    /** Turns the render state into meshes. */
    private void method_71290() {
        field_60310.clear();
        field_59915.clear();
        uploaded.values().forEach(GpuBuffer::close);
        uploaded.clear();
        builders.values().forEach(class_287::reset);
        pending = null;
        itemCellsUsed = 0;
        for (List<class_11246.class_99038> nodes : field_59914.strata()) {
            for (class_11246.class_99038 node : nodes) {
                stratum = node.stratum;
                for (class_11244 element : node.elements) method_71287(element);
                method_70892(node.items);
                for (class_11247 text : node.texts) addText(text);
                for (class_11256 picture : node.pictures) {
                    for (Function<class_11256, class_11244> renderer : pictureRenderers) {
                        class_11244 element = renderer.apply(picture);
                        if (element != null) {
                            method_71287(element);
                            break;
                        }
                    }
                }
            }
        }
        if (pending != null) field_60310.add(pending.finish());
        pending = null;
    }

    /** Adds [element]'s vertices: to the pending mesh when it draws the same way, else to a new one. */
    private void method_71287(class_11244 element) {
        RenderPipeline pipeline = element.comp_4055();
        class_11231 setup = element.comp_4056();
        class_8030 scissor = element.comp_4069();
        if (pending != null && !(pending.pipeline == pipeline && Objects.equals(pending.setup, setup)
            && Objects.equals(pending.scissor, scissor) && pending.stratum == stratum)) {
            field_60310.add(pending.finish());
            pending = null;
        }
        if (pending == null) {
            class_287 builder = builders.computeIfAbsent(pipeline.getVertexFormat(),
                f -> new class_287(VertexFormat.class_5596.field_27382, f, 1024));
            pending = new PendingMesh(pipeline, setup, scissor, builder, builder.vertexCount(), stratum);
        }
        element.method_70917(pending.builder);
    }

    /** Uploads the meshes' vertices and makes this frame's draws. */
    private void method_71292() {
        GpuDevice device = RenderSystem.getDevice();
        for (class_99040 mesh : field_60310) {
            GpuBuffer vertices = uploaded.computeIfAbsent(mesh.builder(), b -> device.createBuffer(
                () -> "GUI vertices", GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, b.vertexData()));
            field_59915.add(new class_99039(mesh.pipeline(), mesh.setup(), mesh.scissor(), vertices, mesh.firstVertex(),
                VertexFormat.class_5596.field_27382.indexCount(mesh.vertexCount()), mesh.stratum()));
        }
    }

    /** Draws draws [start] .. [end] in one render pass on [target]. */
    private void method_71289(Supplier<String> name, class_276 target, GpuBufferSlice fog, GpuBufferSlice transform,
                              GpuBuffer indexBuffer, VertexFormat.class_5595 indexType, int start, int end) {
        currentTarget = target;
        GpuTextureView color = RenderSystem.outputColorTextureOverride != null
            ? RenderSystem.outputColorTextureOverride : target.method_71639();
        GpuTextureView depth = RenderSystem.outputDepthTextureOverride != null
            ? RenderSystem.outputDepthTextureOverride : target.method_71640();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
            .createRenderPass(name, color, OptionalInt.empty(), depth, OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            if (fog != null) pass.setUniform("Fog", fog);
            pass.setUniform("DynamicTransforms", transform);
            for (int i = start; i < end; i++) method_70886(field_59915.get(i), pass, indexBuffer, indexType);
        }
    }

    /** Draws one draw. */
    private void method_70886(class_99039 draw, RenderPass pass, GpuBuffer indexBuffer, VertexFormat.class_5595 indexType) {
        if (draw.scissor() == null) pass.disableScissor();
        else method_70884(draw.scissor(), pass);
        pass.setPipeline(draw.pipeline());
        class_11231 setup = draw.setup();
        if (setup.comp_4052() != null) pass.bindTexture("Sampler0", setup.comp_4052(), setup.comp_5053());
        if (setup.comp_4053() != null) pass.bindTexture("Sampler1", setup.comp_4053(), setup.comp_5054());
        if (setup.comp_4054() != null) pass.bindTexture("Sampler2", setup.comp_4054(), setup.comp_5055());
        pass.setVertexBuffer(0, draw.vertexBuffer());
        pass.setIndexBuffer(indexBuffer, indexType);
        pass.drawIndexed(draw.baseVertex(), 0, draw.indexCount(), 1);
    }

    /** Clips [pass] to [area] (GUI pixels) on the current target (pixels, rows from the bottom). */
    private void method_70884(class_8030 area, RenderPass pass) {
        int scale = class_310.method_1551().method_22683().method_4495();
        int targetHeight = currentTarget != null ? currentTarget.field_1481 : 0;
        pass.enableScissor(area.method_49620() * scale, targetHeight - area.method_49619() * scale,
            area.comp_1196() * scale, area.comp_1197() * scale);
    }

    /**
     * Draws [items] into the item atlas (a cell of 16 GUI pixels at the GUI scale each) and adds a quad showing
     * its cell for each.
     */
    private void method_70892(List<class_11245> items) {
        if (items.isEmpty()) return;
        int scale = class_310.method_1551().method_22683().method_4495();
        int slot = 16 * scale;
        ensureAtlas(slot);
        for (class_11245 item : items) {
            class_11540 state = item.itemStackRenderState();
            if (state.texture() == null) continue;
            class_1044 texture = class_310.method_1551().method_1531().method_4619(state.texture());
            int cell = itemCellsUsed;
            if (cell >= ATLAS_CELLS * ATLAS_CELLS) {
                // the atlas is full this frame: the item's own texture is shown
                method_71287(itemQuad(item, class_11231.method_70900(texture.method_71659(), nearest()), 0f, 1f, 0f, 1f));
                continue;
            }
            itemCellsUsed++;
            int cx = cell % ATLAS_CELLS * slot;
            int cy = cell / ATLAS_CELLS * slot;
            // Only the item's flat texture is copied into the cell in this stub, while the game
            // renders the item stack's own model into its item atlas, with lighting set up for it.
            drawIntoCell(texture.method_71659(), cx, cy, slot);
            float size = itemAtlas.getWidth(0);
            method_71287(itemQuad(item, class_11231.method_70900(itemAtlasView, nearest()), cx / size, (cx + slot) / size,
                cy / size, (cy + slot) / size));
        }
    }

    private class_11244 itemQuad(class_11245 item, class_11231 setup, float u0, float u1, float v0, float v1) {
        return new class_332.Quad(class_10799.field_59968, setup, item.pose(), item.x(), item.y(), item.x() + 16,
            item.y() + 16, u0, u1, v0, v1, -1, item.scissor(), item.comp_4274());
    }

    private void ensureAtlas(int slot) {
        if (itemAtlas != null && !itemAtlas.isClosed() && slot == itemSlotSize) return;
        if (itemAtlasView != null) itemAtlasView.close();
        if (itemAtlas != null) itemAtlas.close();
        GpuDevice device = RenderSystem.getDevice();
        int size = Math.min(device.getMaxTextureSize(), slot * ATLAS_CELLS);
        itemAtlas = device.createTexture(() -> "GUI item atlas", GpuTexture.USAGE_RENDER_ATTACHMENT
            | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST, TextureFormat.RGBA8, size, size, 1, 1);
        itemAtlasView = device.createTextureView(itemAtlas);
        itemSlotSize = slot;
    }

    /** Draws [texture] over the atlas cell at [x], [y] of [slot] pixels. */
    private void drawIntoCell(GpuTextureView texture, int x, int y, int slot) {
        GpuDevice device = RenderSystem.getDevice();
        ByteBuffer quad = ByteBuffer.allocate(4 * 24).order(ByteOrder.nativeOrder());
        float[][] corners = {{x, y, 0, 0}, {x, y + slot, 0, 1}, {x + slot, y + slot, 1, 1}, {x + slot, y, 1, 0}};
        for (float[] c : corners) quad.putFloat(c[0]).putFloat(c[1]).putFloat(0).putFloat(c[2]).putFloat(c[3]).putInt(-1);
        quad.flip();
        try (GpuBuffer vertices = device.createBuffer(() -> "GUI item cell", GpuBuffer.USAGE_VERTEX, quad);
             RenderPass pass = device.createCommandEncoder().createRenderPass(() -> "GUI item", itemAtlasView, OptionalInt.empty())) {
            RenderSystem.class_5590 indices = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
            pass.setPipeline(class_10799.field_56883);
            pass.bindTexture("Sampler0", texture, nearest());
            pass.enableScissor(x, itemAtlas.getHeight(0) - y - slot, slot, slot);
            pass.setVertexBuffer(0, vertices);
            pass.setIndexBuffer(indices.method_68274(6), indices.method_31924());
            pass.drawIndexed(0, 0, 6, 1);
        }
    }

    private void addText(class_11247 text) {
        class_327.class_11465 prepared = text.prepare();
        Matrix4f pose = new Matrix4f().mul(text.pose);
        class_8030 bounds = text.comp_4274();
        prepared.method_71801(new class_327.class_11464() {
            @Override
            public void method_71797(class_11767.class_12238 glyph) { method_71287(new TextElement(glyph, pose, text.scissor, bounds)); }

            @Override
            public void method_71798(class_11767 effect) { method_71287(new TextElement(effect, pose, text.scissor, bounds)); }
        });
    }

    private static class_12137 nearest() { return RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST); }

    private GpuBufferSlice transforms() {
        if (transforms == null || transforms.isClosed()) {
            ByteBuffer data = ByteBuffer.allocate(64 + 16).order(ByteOrder.nativeOrder());
            for (float f : new Matrix4f().get(new float[16])) data.putFloat(f);
            data.putFloat(1f).putFloat(1f).putFloat(1f).putFloat(1f).flip();
            transforms = RenderSystem.getDevice().createBuffer(() -> "GUI dynamic transforms", GpuBuffer.USAGE_UNIFORM, data);
        }
        return transforms.slice();
    }

    /** Runs the game's blur post effect on [target] (when one is loaded): what is drawn so far gets blurred. */
    private void method_99012(class_276 target) {
        class_279 chain = class_310.method_1551().method_62887().method_62941(BLUR, Set.of(class_279.field_53104));
        if (chain != null) chain.process(target);
    }

    @Override
    public void close() {
        builders.values().forEach(class_287::close);
        builders.clear();
        uploaded.values().forEach(GpuBuffer::close);
        uploaded.clear();
        if (itemAtlasView != null) itemAtlasView.close();
        if (itemAtlas != null) itemAtlas.close();
        if (transforms != null) transforms.close();
        projection.close();
    }

    /** One draw of a frame (the game's intermediary name is not in the parts; class_99039 is the stand-in's). */
    public record class_99039(RenderPipeline pipeline, class_11231 setup, class_8030 scissor, GpuBuffer vertexBuffer,
                              int baseVertex, int indexCount, int stratum) {}

    /** One mesh of a frame: vertices of consecutive elements drawn the same way (class_99040 is the stand-in's name). */
    public record class_99040(RenderPipeline pipeline, class_11231 setup, class_8030 scissor, class_287 builder,
                              int firstVertex, int vertexCount, int stratum) {}

    private static final class PendingMesh {
        final RenderPipeline pipeline;
        final class_11231 setup;
        final class_8030 scissor;
        final class_287 builder;
        final int firstVertex;
        final int stratum;

        PendingMesh(RenderPipeline pipeline, class_11231 setup, class_8030 scissor, class_287 builder, int firstVertex,
                    int stratum) {
            this.pipeline = pipeline;
            this.setup = setup;
            this.scissor = scissor;
            this.builder = builder;
            this.firstVertex = firstVertex;
            this.stratum = stratum;
        }

        class_99040 finish() {
            return new class_99040(pipeline, setup, scissor, builder, firstVertex, builder.vertexCount() - firstVertex, stratum);
        }
    }

    /** A glyph or text effect drawn as a GUI element. */
    private record TextElement(class_11767 renderable, Matrix4f pose, class_8030 comp_4069, class_8030 comp_4274)
        implements class_11244 {
        @Override
        public void method_70917(class_4588 consumer) { renderable.method_73403(pose, consumer, FULL_BRIGHT, true); }

        @Override
        public RenderPipeline comp_4055() { return renderable.method_73400(); }

        @Override
        public class_11231 comp_4056() { return class_11231.method_70902(renderable.comp_4629(), nearest()); }
    }
}
