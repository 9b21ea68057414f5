// Stand-in for Minecraft's GL texture (intermediary class_10868), for running the mod without the game: no GL;
// it carries the texture name its device gave it and the framebuffer names it was attached to, kept per depth
// texture.
package net.minecraft;

import com.mojang.blaze3d.opengl.DirectStateAccess;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.IdentityHashMap;
import java.util.Map;

public class class_10868 extends GpuTexture {
    private final int id;
    private final Map<GpuTexture, Integer> framebuffers = new IdentityHashMap<>();
    private int noDepthFramebuffer;

    public class_10868(int usage, String label, TextureFormat format, int width, int height, int depthOrLayers,
                       int mipLevels, int id) {
        super(usage, label, format, width, height, depthOrLayers, mipLevels);
        this.id = id;
    }

    /** The texture name. */
    public int method_68427() { return id; }

    /** The framebuffer with this texture as colour and [depth] (or none) as depth; made on first use. */
    public int method_68426(DirectStateAccess dsa, GpuTexture depth) {
        if (isClosed()) throw new IllegalStateException("Texture " + getLabel() + " is closed");
        if (depth == null) {
            if (noDepthFramebuffer == 0) noDepthFramebuffer = dsa.createFrameBufferObject();
            return noDepthFramebuffer;
        }
        return framebuffers.computeIfAbsent(depth, d -> dsa.createFrameBufferObject());
    }

    @Override
    public void close() {
        framebuffers.clear();
        noDepthFramebuffer = 0;
        super.close();
    }
}
