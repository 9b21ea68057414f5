// Stand-in for Minecraft's render target (a colour texture and, optionally, a depth texture of one size), for
// running the mod without the game (intermediary class_276).
package net.minecraft;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public abstract class class_276 {
    /** Width in pixels. */
    public int field_1482;
    /** Height in pixels. */
    public int field_1481;
    protected final String label;
    protected final boolean useDepth;
    protected GpuTexture colorTexture;
    protected GpuTextureView colorTextureView;
    protected GpuTexture depthTexture;
    protected GpuTextureView depthTextureView;
    private long presented;

    protected class_276(String label, boolean useDepth) {
        this.label = label == null ? "FBO" : label;
        this.useDepth = useDepth;
    }

    /** Makes new textures at [width] x [height], dropping the old ones. */
    public void resize(int width, int height) {
        method_1238();
        GpuDevice device = RenderSystem.getDevice();
        field_1482 = width;
        field_1481 = height;
        colorTexture = device.createTexture(() -> label + " / Color",
            GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_COPY_SRC | GpuTexture.USAGE_TEXTURE_BINDING
                | GpuTexture.USAGE_RENDER_ATTACHMENT, TextureFormat.RGBA8, width, height, 1, 1);
        colorTextureView = device.createTextureView(colorTexture);
        if (useDepth) {
            depthTexture = device.createTexture(() -> label + " / Depth",
                GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT,
                TextureFormat.DEPTH32, width, height, 1, 1);
            depthTextureView = device.createTextureView(depthTexture);
        }
    }

    /** Drops the textures. */
    public void method_1238() {
        if (colorTextureView != null) colorTextureView.close();
        if (colorTexture != null) colorTexture.close();
        if (depthTextureView != null) depthTextureView.close();
        if (depthTexture != null) depthTexture.close();
        colorTexture = null;
        colorTextureView = null;
        depthTexture = null;
        depthTextureView = null;
    }

    public GpuTexture method_30277() { return colorTexture; }

    public GpuTexture method_30278() { return depthTexture; }

    public GpuTextureView method_71639() { return colorTextureView; }

    public GpuTextureView method_71640() { return depthTextureView; }

    /** Copies the colour texture to the window; without a window it is counted. */
    public void method_1237() { presented++; }

    /** How many times this target was shown on the window. */
    public long presentedCount() { return presented; }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + label + " " + field_1482 + "x" + field_1481 + "]"; }
}
