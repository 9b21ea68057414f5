// Stand-in for Minecraft's buffer builder (intermediary class_287), for running the mod without the game:
// writes vertices in a vertex format into native memory, attribute by attribute; attributes the format lacks
// are dropped.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import java.nio.ByteBuffer;
import org.lwjgl.system.MemoryUtil;

public class class_287 implements class_4588, AutoCloseable {
    private final VertexFormat format;
    private final VertexFormat.class_5596 mode;
    /** Address of the vertex being written. */
    private long field_52072;
    /** Vertices written. */
    private int field_1554;
    /** Bytes a vertex takes. */
    private final int field_52074;
    /** Attributes of the current vertex not written yet (a mask of VertexFormatElement bits). */
    private int field_52077;
    private long memory;
    private long capacity;

    public class_287(VertexFormat.class_5596 mode, VertexFormat format, int initialVertices) {
        this.mode = mode;
        this.format = format;
        this.field_52074 = format.getVertexSize();
        this.capacity = Math.max(1L, (long) initialVertices) * Math.max(1, field_52074);
        // Allocates and owns its own native memory, which close frees; Minecraft's BufferBuilder
        // instead writes into a ByteBufferBuilder it is handed.
        this.memory = MemoryUtil.nmemAlloc(capacity);
        if (memory == 0L) throw new OutOfMemoryError("Could not allocate a vertex buffer of " + capacity + " bytes");
    }

    public VertexFormat format() { return format; }

    public VertexFormat.class_5596 mode() { return mode; }

    public int vertexCount() { return field_1554; }

    /** The written vertices (a copy). */
    public ByteBuffer vertexData() {
        long size = (long) field_1554 * field_52074;
        ByteBuffer out = ByteBuffer.allocateDirect((int) size).order(java.nio.ByteOrder.nativeOrder());
        if (size > 0) out.put(MemoryUtil.memByteBuffer(memory, (int) size));
        return out.flip();
    }

    /** Forgets the written vertices; the memory is kept for the next ones. */
    public void reset() {
        field_1554 = 0;
        field_52077 = 0;
        field_52072 = memory;
    }

    private long at(VertexFormatElement element) {
        int offset = format.getOffset(element);
        if (offset < 0 || field_1554 == 0) return 0L;
        field_52077 &= ~element.mask();
        return field_52072 + offset;
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        long needed = (long) (field_1554 + 1) * field_52074;
        if (needed > capacity) {
            long grown = Math.max(needed, capacity * 2);
            long moved = MemoryUtil.nmemRealloc(memory, grown);
            if (moved == 0L) throw new OutOfMemoryError("Could not grow a vertex buffer to " + grown + " bytes");
            memory = moved;
            capacity = grown;
        }
        field_52072 = memory + (long) field_1554 * field_52074;
        field_1554++;
        // Starts the next vertex without checking whether the previous one received every
        // attribute of the format; Minecraft's BufferBuilder throws an IllegalStateException at
        // this point when one is missing.
        field_52077 = format.getElementsMask();
        long p = at(VertexFormatElement.POSITION);
        if (p != 0L) {
            MemoryUtil.memPutFloat(p, x);
            MemoryUtil.memPutFloat(p + 4, y);
            MemoryUtil.memPutFloat(p + 8, z);
        }
        return this;
    }

    @Override
    public class_4588 method_39415(int argb) {
        long p = at(VertexFormatElement.COLOR);
        if (p != 0L) {
            MemoryUtil.memPutByte(p, (byte) (argb >> 16));
            MemoryUtil.memPutByte(p + 1, (byte) (argb >> 8));
            MemoryUtil.memPutByte(p + 2, (byte) argb);
            MemoryUtil.memPutByte(p + 3, (byte) (argb >>> 24));
        }
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        return method_39415((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        long p = at(VertexFormatElement.UV0);
        if (p != 0L) {
            MemoryUtil.memPutFloat(p, u);
            MemoryUtil.memPutFloat(p + 4, v);
        }
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) { return shorts(VertexFormatElement.UV1, u, v); }

    @Override
    public class_4588 method_22921(int u, int v) { return shorts(VertexFormatElement.UV2, u, v); }

    private class_4588 shorts(VertexFormatElement element, int a, int b) {
        long p = at(element);
        if (p != 0L) {
            MemoryUtil.memPutShort(p, (short) a);
            MemoryUtil.memPutShort(p + 2, (short) b);
        }
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        long p = at(VertexFormatElement.NORMAL);
        if (p != 0L) {
            MemoryUtil.memPutByte(p, (byte) (int) (x * 127));
            MemoryUtil.memPutByte(p + 1, (byte) (int) (y * 127));
            MemoryUtil.memPutByte(p + 2, (byte) (int) (z * 127));
        }
        return this;
    }

    @Override
    public class_4588 method_75298(float width) {
        long p = at(VertexFormatElement.LINE_WIDTH);
        if (p != 0L) MemoryUtil.memPutFloat(p, width);
        return this;
    }

    @Override
    public void close() {
        if (memory != 0L) MemoryUtil.nmemFree(memory);
        memory = 0L;
        capacity = 0L;
        field_1554 = 0;
    }
}
