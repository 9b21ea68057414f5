// Stand-in for Minecraft's game renderer (intermediary class_757), for running the mod without the game: each
// frame it clears the main target and draws the GUI (HUD layers, then the open screen) through its GUI renderer.
// It owns the lighting, the fog renderer, the lightmap and the model submission storage.
package net.minecraft;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.List;

public class class_757 implements AutoCloseable {
    private final class_310 client;
    private final class_11246 guiRenderState = new class_11246();
    private final class_11659 submitNodeStorage = new class_11659();
    private final class_99025 featureRenderDispatcher = new class_99025(submitNodeStorage);
    private final class_308 lighting = new class_308();
    private final class_11228 field_59965;
    private final class_758 field_60793 = new class_758();
    private GpuTexture lightmap;
    private GpuTextureView lightmapView;
    private long framesRendered;

    public class_757(class_310 client) {
        this.client = client;
        this.field_59965 = new class_11228(guiRenderState, client.method_22940().method_23000(), submitNodeStorage,
            featureRenderDispatcher, List.of());
    }

    public class_308 method_71114() { return lighting; }

    public class_11659 method_72910() { return submitNodeStorage; }

    public class_99025 method_72911() { return featureRenderDispatcher; }

    public class_11228 guiRenderer() { return field_59965; }

    public class_11246 guiRenderState() { return guiRenderState; }

    public long framesRendered() { return framesRendered; }

    /** The 16x16 lightmap (full bright everywhere). */
    public GpuTextureView lightmapView() {
        if (lightmapView == null || lightmapView.isClosed()) {
            GpuDevice device = RenderSystem.getDevice();
            lightmap = device.createTexture(() -> "Lightmap", GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST
                | GpuTexture.USAGE_RENDER_ATTACHMENT, TextureFormat.RGBA8, 16, 16, 1, 1);
            lightmapView = device.createTextureView(lightmap);
            device.createCommandEncoder().clearColorTexture(lightmap, -1);
        }
        return lightmapView;
    }

    /**
     * Renders a frame: the main target is cleared, then the GUI is drawn. The game's intermediary name of this
     * method is not in the parts; method_99006 is the stand-in's own.
     */
    public void method_99006(class_99020 deltaTracker, boolean renderLevel) {
        class_276 main = client.method_1522();
        RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(main.method_30277(),
            renderLevel && client.field_1687 != null ? 0xFF78A7FF : 0xFF000000, main.method_30278(), 1.0);
        class_1041 window = client.method_22683();
        class_332 graphics = new class_332(client, guiRenderState, window.method_4486(), window.method_4502());
        float partialTick = deltaTracker.method_60637(false);
        if (!client.field_1690.field_99007) client.field_1705.render(graphics, partialTick);
        class_437 screen = client.field_1755;
        if (screen != null) {
            int mouseX = (int) (client.field_1729.method_1603() * window.method_4486() / Math.max(1, window.method_4480()));
            int mouseY = (int) (client.field_1729.method_1604() * window.method_4502() / Math.max(1, window.method_4507()));
            screen.renderWithBackground(graphics, mouseX, mouseY, partialTick);
        }
        field_59965.method_70890(field_60793.method_71109(class_758.class_4596.field_60101));
        field_59965.method_70879();
        framesRendered++;
    }

    @Override
    public void close() {
        field_59965.close();
        field_60793.close();
        lighting.close();
        if (lightmapView != null) lightmapView.close();
        if (lightmap != null) lightmap.close();
    }
}
