// Stand-in for blaze3d's GPU buffer, for running the mod without the game: the bytes written to it are kept in
// memory so a run can be read back.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_HINT_CLIENT_STORAGE = 4;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_COPY_SRC = 16;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final String label;
    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(Supplier<String> label, int usage, long size) {
        if (size < 0 || size > Integer.MAX_VALUE) throw new IllegalArgumentException("buffer size " + size);
        this.label = label.get();
        this.usage = usage;
        this.data = ByteBuffer.allocate((int) size);
    }

    public String getLabel() { return label; }

    public int usage() { return usage; }

    public long size() { return data.capacity(); }

    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size()); }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size()) {
            throw new IllegalArgumentException("slice " + offset + "+" + length + " outside a buffer of " + size());
        }
        return new GpuBufferSlice(this, offset, length);
    }

    /** The kept contents (a view; position 0, limit = size). */
    public ByteBuffer contents() { return data.duplicate().clear(); }

    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }

    void checkOpen() {
        if (closed) throw new IllegalStateException("Buffer '" + label + "' is closed");
    }

    /** A buffer mapped into memory; closing it unmaps it. */
    public interface MappedView extends AutoCloseable {
        ByteBuffer data();

        @Override
        void close();
    }
}
