// Stand-in for Minecraft's GPU device (intermediary class_10865, the game's GL device), for running the mod
// without the game: no GL and no pixels drawn. It makes buffers and textures that keep their bytes, "compiles" a
// pipeline by finding its shader sources, and keeps every render pass with its draws (pipeline, textures,
// uniforms, scissor, the vertex and index bytes drawn, counts) so a run can be read.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.DirectStateAccess;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public class class_10865 implements GpuDevice {
    /** How many passes are kept; older ones are dropped (the counters keep counting). */
    public static final int KEPT_PASSES = 4096;

    private final BiFunction<class_2960, ShaderType, String> shaderSource;
    private final DirectStateAccess dsa = new DirectStateAccess();
    private final AtomicInteger nextTextureId = new AtomicInteger(1);
    private final Map<RenderPipeline, Compiled> compiled = new IdentityHashMap<>();
    private final Deque<PassRecord> passes = new ArrayDeque<>();
    private final int maxTextureSize;
    private long passCount;
    private long drawCount;
    private long verticesDrawn;
    private long buffersCreated;
    private long texturesCreated;
    private boolean closed;

    /** [shaderSource] finds a shader's source by id and stage, or null when there is none. */
    public class_10865(BiFunction<class_2960, ShaderType, String> shaderSource, int maxTextureSize) {
        this.shaderSource = shaderSource;
        this.maxTextureSize = maxTextureSize;
    }

    public DirectStateAccess method_68401() { return dsa; }

    @Override
    public CommandEncoder createCommandEncoder() { return new Encoder(); }

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        buffersCreated++;
        return new GpuBuffer(label, usage, size);
    }

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = createBuffer(label, usage, (long) data.remaining());
        buffer.slice().write(data);
        return buffer;
    }

    @Override
    public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height,
                                    int depthOrLayers, int mipLevels) {
        if (width > maxTextureSize || height > maxTextureSize) {
            throw new IllegalArgumentException("Texture " + width + "x" + height + " exceeds the maximum " + maxTextureSize);
        }
        texturesCreated++;
        return new class_10868(usage, label.get(), format, width, height, depthOrLayers, mipLevels,
            nextTextureId.getAndIncrement());
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture) {
        return createTextureView(texture, 0, texture.getMipLevels());
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        if (texture.isClosed()) throw new IllegalArgumentException("Can't create a view of a closed texture");
        return new GpuTextureView(texture, baseMipLevel, mipLevels);
    }

    /** Valid when both of the pipeline's shader sources are found. */
    @Override
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return compiled.computeIfAbsent(pipeline, p -> new Compiled(
            shaderSource.apply(p.getVertexShader(), ShaderType.VERTEX) != null
                && shaderSource.apply(p.getFragmentShader(), ShaderType.FRAGMENT) != null));
    }

    /** Forgets compiled pipelines (shaders may have changed with a resource reload). */
    public void clearPipelineCache() { compiled.clear(); }

    @Override
    public int getMaxTextureSize() { return maxTextureSize; }

    /**
     * Vendor, renderer and version are fixed strings here, where Minecraft's GL device returns the
     * strings the OpenGL driver reports.
     */
    @Override
    public String getVendor() { return "PolyCompose stand-in"; }

    @Override
    public String getRenderer() { return "Recording device (no GPU)"; }

    @Override
    public String getBackendName() { return "OpenGL (stand-in)"; }

    @Override
    public String getVersion() { return "stand-in"; }

    @Override
    public void close() { closed = true; }

    public boolean isClosed() { return closed; }

    /** The kept passes, oldest first. */
    public synchronized List<PassRecord> passes() { return new ArrayList<>(passes); }

    /** Forgets the kept passes (the counters stay). */
    public synchronized void clearPasses() { passes.clear(); }

    public long passCount() { return passCount; }

    public long drawCount() { return drawCount; }

    public long verticesDrawn() { return verticesDrawn; }

    public long buffersCreated() { return buffersCreated; }

    public long texturesCreated() { return texturesCreated; }

    private synchronized void keep(PassRecord pass) {
        passCount++;
        passes.addLast(pass);
        while (passes.size() > KEPT_PASSES) passes.removeFirst();
    }

    private record Compiled(boolean isValid) implements CompiledRenderPipeline {}

    /** A texture bound to a sampler name. */
    public record BoundTexture(GpuTextureView view, class_12137 sampler) {}

    /**
     * One draw: what was bound, the scissor (x, y, width, height or null), the vertex bytes it read (from the
     * base vertex to the highest index used) and its index bytes.
     */
    public record DrawRecord(RenderPipeline pipeline, Map<String, BoundTexture> textures,
                             Map<String, GpuBufferSlice> uniforms, int[] scissor, boolean indexed, int baseVertex,
                             int first, int count, int instances, ByteBuffer vertexData, ByteBuffer indexData,
                             VertexFormat.class_5595 indexType, List<String> missingSamplers) {}

    /** One render pass: its target, clears and draws. */
    public static final class PassRecord {
        public final String label;
        public final GpuTextureView color;
        public final OptionalInt clearColor;
        public final GpuTextureView depth;
        public final OptionalDouble clearDepth;
        private final List<DrawRecord> draws = new ArrayList<>();

        PassRecord(String label, GpuTextureView color, OptionalInt clearColor, GpuTextureView depth, OptionalDouble clearDepth) {
            this.label = label;
            this.color = color;
            this.clearColor = clearColor;
            this.depth = depth;
            this.clearDepth = clearDepth;
        }

        public List<DrawRecord> draws() { return Collections.unmodifiableList(draws); }

        @Override
        public String toString() { return "Pass[" + label + " -> " + color + ", " + draws.size() + " draws]"; }
    }

    private final class Encoder implements CommandEncoder {
        @Override
        public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor) {
            return createRenderPass(label, colorTexture, clearColor, null, OptionalDouble.empty());
        }

        @Override
        public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor,
                                           GpuTextureView depthTexture, OptionalDouble clearDepth) {
            if (colorTexture.isClosed()) throw new IllegalStateException("Color texture is closed");
            if (depthTexture != null && depthTexture.isClosed()) throw new IllegalStateException("Depth texture is closed");
            // Only the colour clear is written; a present clearDepth is kept in the record but
            // never written into the depth texture, unlike Minecraft, which clears depth as well
            // when the pass starts.
            if (clearColor.isPresent()) fill(colorTexture.texture(), clearColor.getAsInt(), 0, 0, -1, -1);
            return new Pass(new PassRecord(label.get(), colorTexture, clearColor, depthTexture, clearDepth));
        }

        @Override
        public void clearColorTexture(GpuTexture texture, int argb) { fill(texture, argb, 0, 0, -1, -1); }

        @Override
        public void clearColorAndDepthTextures(GpuTexture colorTexture, int argb, GpuTexture depthTexture, double depth) {
            fill(colorTexture, argb, 0, 0, -1, -1);
            fillDepth(depthTexture, depth, 0, 0, -1, -1);
        }

        @Override
        public void clearColorAndDepthTextures(GpuTexture colorTexture, int argb, GpuTexture depthTexture, double depth,
                                               int x, int y, int width, int height) {
            fill(colorTexture, argb, x, y, width, height);
            fillDepth(depthTexture, depth, x, y, width, height);
        }

        @Override
        public void clearDepthTexture(GpuTexture depthTexture, double depth) { fillDepth(depthTexture, depth, 0, 0, -1, -1); }

        @Override
        public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) { slice.write(data); }

        @Override
        public GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write) {
            return mapBuffer(buffer.slice(), read, write);
        }

        @Override
        public GpuBuffer.MappedView mapBuffer(GpuBufferSlice slice, boolean read, boolean write) {
            if (slice.buffer().isClosed()) throw new IllegalStateException("Buffer is closed");
            // Only read mapping is checked against the buffer's usage; Minecraft's encoder also
            // rejects a write mapping of a buffer without the map-write usage flag.
            if (read && (slice.buffer().usage() & GpuBuffer.USAGE_MAP_READ) == 0) {
                throw new IllegalArgumentException("Buffer is not mappable for reading");
            }
            ByteBuffer data = slice.contents();
            // The view hands back the slice's contents and its close does nothing, where Minecraft
            // maps the GL buffer's memory and unmaps it when the view is closed.
            return new GpuBuffer.MappedView() {
                @Override
                public ByteBuffer data() { return data; }

                @Override
                public void close() {}
            };
        }

        @Override
        public void writeToTexture(GpuTexture texture, ByteBuffer pixels, class_1011.class_1012 format, int mipLevel,
                                   int depthOrLayer, int x, int y, int width, int height) {
            if (texture.isClosed()) throw new IllegalStateException("Texture is closed");
            // The format, mipLevel and depthOrLayer arguments are ignored: bytes go into the
            // texture's single pixel store at level-0 width and the texture's own pixel size,
            // where Minecraft uploads to the given mip level and layer in the given format.
            int px = texture.getFormat().pixelSize();
            ByteBuffer target = texture.pixels();
            int texWidth = texture.getWidth(0);
            ByteBuffer src = pixels.duplicate();
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width * px; col++) {
                    byte b = src.get(src.position() + row * width * px + col);
                    target.put(((y + row) * texWidth + x) * px + col, b);
                }
            }
        }

        @Override
        public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel) {
            copyTextureToBuffer(source, destination, offset, callback, mipLevel, 0, 0, source.getWidth(mipLevel),
                source.getHeight(mipLevel));
        }

        @Override
        public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback,
                                        int mipLevel, int x, int y, int width, int height) {
            if (source.isClosed() || destination.isClosed()) throw new IllegalStateException("Copy from or to a closed object");
            // The copy reads level-0 rows whatever mipLevel says, as only the shorter overload
            // uses it for the default width and height, where Minecraft reads the chosen mip
            // level.
            int px = source.getFormat().pixelSize();
            ByteBuffer from = source.pixels();
            ByteBuffer row = ByteBuffer.allocate(width * px);
            int texWidth = source.getWidth(0);
            for (int r = 0; r < height; r++) {
                row.clear();
                for (int c = 0; c < width * px; c++) row.put(from.get(((y + r) * texWidth + x) * px + c));
                row.flip();
                destination.slice(offset + (long) r * width * px, (long) width * px).write(row);
            }
            callback.run();
        }

        @Override
        public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
                                         int sourceX, int sourceY, int width, int height) {
            if (source.isClosed() || destination.isClosed()) throw new IllegalStateException("Copy from or to a closed texture");
            // This copy likewise ignores mipLevel and copies between the two level-0 pixel stores,
            // where Minecraft copies at the given mip level.
            int px = source.getFormat().pixelSize();
            ByteBuffer from = source.pixels();
            ByteBuffer to = destination.pixels();
            int sw = source.getWidth(0);
            int dw = destination.getWidth(0);
            for (int r = 0; r < height; r++) {
                for (int c = 0; c < width * px; c++) {
                    to.put(((destY + r) * dw + destX) * px + c, from.get(((sourceY + r) * sw + sourceX) * px + c));
                }
            }
        }

        private void fill(GpuTexture texture, int argb, int x, int y, int width, int height) {
            if (texture.isClosed()) throw new IllegalStateException("Texture is closed");
            if (!texture.getFormat().hasColorAspect()) return;
            byte[] rgba = {(byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24)};
            fillWith(texture, rgba, x, y, width, height);
        }

        private void fillDepth(GpuTexture texture, double depth, int x, int y, int width, int height) {
            if (texture.isClosed()) throw new IllegalStateException("Texture is closed");
            int bits = Float.floatToIntBits((float) depth);
            byte[] value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(bits).array();
            fillWith(texture, value, x, y, width, height);
        }

        private void fillWith(GpuTexture texture, byte[] value, int x, int y, int width, int height) {
            int tw = texture.getWidth(0);
            int th = texture.getHeight(0);
            int w = width < 0 ? tw : width;
            int h = height < 0 ? th : height;
            int px = texture.getFormat().pixelSize();
            ByteBuffer pixels = texture.pixels();
            for (int r = Math.max(0, y); r < Math.min(th, y + h); r++) {
                for (int c = Math.max(0, x); c < Math.min(tw, x + w); c++) {
                    for (int i = 0; i < px; i++) pixels.put((r * tw + c) * px + i, value[i % value.length]);
                }
            }
        }
    }

    private final class Pass implements RenderPass {
        private final PassRecord record;
        private RenderPipeline pipeline;
        private final Map<String, BoundTexture> textures = new LinkedHashMap<>();
        private final Map<String, GpuBufferSlice> uniforms = new LinkedHashMap<>();
        private final GpuBuffer[] vertexBuffers = new GpuBuffer[4];
        private GpuBuffer indexBuffer;
        private VertexFormat.class_5595 indexType;
        private int[] scissor;
        private boolean closed;

        Pass(PassRecord record) { this.record = record; }

        private void check() {
            if (closed) throw new IllegalStateException("Can't use a closed render pass");
        }

        @Override
        public void setPipeline(RenderPipeline pipeline) {
            check();
            this.pipeline = pipeline;
        }

        @Override
        public void bindTexture(String name, GpuTextureView texture, class_12137 sampler) {
            check();
            if (texture == null) textures.remove(name);
            else textures.put(name, new BoundTexture(texture, sampler));
        }

        @Override
        public void setUniform(String name, GpuBuffer buffer) { setUniform(name, buffer.slice()); }

        @Override
        public void setUniform(String name, GpuBufferSlice slice) {
            check();
            uniforms.put(name, slice);
        }

        @Override
        public void enableScissor(int x, int y, int width, int height) {
            check();
            scissor = new int[] {x, y, width, height};
        }

        @Override
        public void disableScissor() {
            check();
            scissor = null;
        }

        @Override
        public void setVertexBuffer(int slot, GpuBuffer buffer) {
            check();
            vertexBuffers[slot] = buffer;
        }

        @Override
        public void setIndexBuffer(GpuBuffer buffer, VertexFormat.class_5595 type) {
            check();
            indexBuffer = buffer;
            indexType = type;
        }

        @Override
        public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
            check();
            if (indexBuffer == null || indexBuffer.isClosed()) throw new IllegalStateException("No index buffer bound");
            ByteBuffer indices = copy(indexBuffer, (long) firstIndex * indexType.bytes, (long) indexCount * indexType.bytes);
            int highest = -1;
            ByteBuffer read = indices.duplicate().order(ByteOrder.nativeOrder());
            for (int i = 0; i < indexCount; i++) {
                int index = indexType == VertexFormat.class_5595.field_99101 ? read.getShort() & 0xFFFF : read.getInt();
                highest = Math.max(highest, index);
            }
            add(true, baseVertex, firstIndex, indexCount, instanceCount, vertexBytes(baseVertex, highest + 1), indices);
        }

        @Override
        public void draw(int firstVertex, int vertexCount) {
            check();
            add(false, firstVertex, firstVertex, vertexCount, 1, vertexBytes(firstVertex, vertexCount), null);
        }

        private ByteBuffer vertexBytes(int first, int count) {
            GpuBuffer vertices = vertexBuffers[0];
            if (vertices == null || count <= 0) return null;
            if (vertices.isClosed()) throw new IllegalStateException("Vertex buffer is closed");
            int stride = pipeline.getVertexFormat().getVertexSize();
            long from = (long) first * stride;
            long length = Math.min((long) count * stride, vertices.size() - from);
            return length > 0 ? copy(vertices, from, length) : null;
        }

        private ByteBuffer copy(GpuBuffer buffer, long offset, long length) {
            long end = Math.min(buffer.size(), offset + length);
            ByteBuffer src = buffer.slice(offset, Math.max(0, end - offset)).contents();
            ByteBuffer out = ByteBuffer.allocate(src.remaining()).order(ByteOrder.nativeOrder());
            out.put(src).flip();
            return out;
        }

        private void add(boolean indexed, int base, int first, int count, int instances, ByteBuffer vertexData,
                         ByteBuffer indexData) {
            if (pipeline == null) throw new IllegalStateException("Can't draw without a render pipeline");
            List<String> missing = new ArrayList<>();
            for (String sampler : pipeline.getSamplers()) {
                BoundTexture bound = textures.get(sampler);
                if (bound == null) missing.add(sampler);
                else if (bound.view().isClosed()) throw new IllegalStateException("Sampler " + sampler + " has a closed texture");
            }
            record.draws.add(new DrawRecord(pipeline, Map.copyOf(textures), Map.copyOf(uniforms),
                scissor == null ? null : scissor.clone(), indexed, base, first, count, instances, vertexData, indexData,
                indexType, List.copyOf(missing)));
            drawCount++;
            verticesDrawn += (long) count * instances;
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            keep(record);
        }
    }
}
