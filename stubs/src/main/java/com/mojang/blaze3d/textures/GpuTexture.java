// Stand-in for blaze3d's GPU texture, for running the mod without the game: no GPU; the pixels written, copied
// and cleared are kept in memory (mip level 0) so a run can be read back.
package com.mojang.blaze3d.textures;

import java.nio.ByteBuffer;

public abstract class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;
    public static final int USAGE_CUBEMAP_COMPATIBLE = 16;

    private final String label;
    private final int usage;
    private final TextureFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final int mipLevels;
    private final ByteBuffer pixels;
    private boolean closed;

    protected GpuTexture(int usage, String label, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("texture size " + width + "x" + height);
        this.usage = usage;
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
        this.pixels = ByteBuffer.allocate(width * height * format.pixelSize());
    }

    public String getLabel() { return label; }

    public int usage() { return usage; }

    public TextureFormat getFormat() { return format; }

    public int getWidth(int mipLevel) { return Math.max(1, width >> mipLevel); }

    public int getHeight(int mipLevel) { return Math.max(1, height >> mipLevel); }

    public int getDepthOrLayers() { return depthOrLayers; }

    public int getMipLevels() { return mipLevels; }

    /** The kept pixels of mip level 0, row y at offset y * width * pixelSize (a view). */
    public ByteBuffer pixels() { return pixels.duplicate().clear(); }

    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + label + " " + width + "x" + height + " " + format + "]";
    }
}
