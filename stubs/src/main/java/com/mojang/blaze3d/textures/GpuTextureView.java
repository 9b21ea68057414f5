// Stand-in for blaze3d's texture view (a range of mip levels of a texture), for running the mod without the game.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private final int baseMipLevel;
    private final int mipLevels;
    private boolean closed;

    public GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        this.texture = texture;
        this.baseMipLevel = baseMipLevel;
        this.mipLevels = mipLevels;
    }

    public GpuTexture texture() { return texture; }

    public int baseMipLevel() { return baseMipLevel; }

    public int mipLevels() { return mipLevels; }

    public int getWidth(int mipLevel) { return texture.getWidth(baseMipLevel + mipLevel); }

    public int getHeight(int mipLevel) { return texture.getHeight(baseMipLevel + mipLevel); }

    /** A view is closed when it was closed itself or its texture was. */
    public boolean isClosed() { return closed || texture.isClosed(); }

    @Override
    public void close() { closed = true; }

    @Override
    public String toString() { return "GpuTextureView[" + texture + "]"; }
}
