// Stand-in for Minecraft's dynamic texture (a texture made from a native image the caller keeps changing), for
// running the mod without the game (intermediary class_1043).
package net.minecraft;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.function.Supplier;
import org.lwjgl.system.MemoryUtil;

public class class_1043 extends class_1044 {
    private class_1011 pixels;

    /** A texture the size of [image], with its pixels uploaded. */
    public class_1043(Supplier<String> label, class_1011 image) {
        this.pixels = image;
        GpuDevice device = RenderSystem.getDevice();
        field_56974 = device.createTexture(label,
            GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_SRC,
            TextureFormat.RGBA8, image.method_4307(), image.method_4323(), 1, 1);
        field_60597 = device.createTextureView(field_56974);
        upload();
    }

    /** Writes the kept pixels to the texture (as far as they fit). */
    public void upload() {
        if (pixels == null || field_56974 == null) return;
        int w = Math.min(pixels.method_4307(), field_56974.getWidth(0));
        int h = Math.min(pixels.method_4323(), field_56974.getHeight(0));
        for (int row = 0; row < h; row++) {
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(field_56974,
                MemoryUtil.memByteBuffer(pixels.method_67769() + (long) row * pixels.method_4307() * 4, w * 4),
                class_1011.class_1012.field_4997, 0, 0, 0, row, w, 1);
        }
    }

    /** The kept pixels, or null. */
    public class_1011 method_4525() { return pixels; }

    /** Replaces the kept pixels (closing the old ones); the texture is not touched until upload. */
    public void method_4526(class_1011 image) {
        if (pixels != null && pixels != image) pixels.close();
        pixels = image;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
