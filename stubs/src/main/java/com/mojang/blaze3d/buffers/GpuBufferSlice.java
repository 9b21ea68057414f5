// Stand-in for blaze3d's buffer slice (a range of a GPU buffer), for running the mod without the game.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > this.length) {
            throw new IllegalArgumentException("slice " + offset + "+" + length + " outside a slice of " + this.length);
        }
        return new GpuBufferSlice(buffer, this.offset + offset, length);
    }

    /** The bytes of this slice as they are kept in the buffer. */
    public ByteBuffer contents() {
        ByteBuffer all = buffer.contents();
        all.position((int) offset).limit((int) (offset + length));
        return all.slice();
    }

    /** Writes [data] (from its position to its limit) at the start of this slice. */
    public void write(ByteBuffer data) {
        buffer.checkOpen();
        if (data.remaining() > length) {
            throw new IllegalArgumentException(data.remaining() + " bytes do not fit a slice of " + length);
        }
        ByteBuffer target = buffer.contents();
        target.position((int) offset);
        target.put(data.duplicate());
    }
}
