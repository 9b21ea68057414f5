// Stand-in for Minecraft's texture setup of a GUI draw (up to three textures with their samplers), for running
// the mod without the game (intermediary class_11231).
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

public record class_11231(GpuTextureView comp_4052, GpuTextureView comp_4053, GpuTextureView comp_4054,
                          class_12137 comp_5053, class_12137 comp_5054, class_12137 comp_5055) {
    public static final class_11231 NO_TEXTURE = new class_11231(null, null, null, null, null, null);

    public static class_11231 method_70900(GpuTextureView texture, class_12137 sampler) {
        return new class_11231(texture, null, null, sampler, null, null);
    }

    public static class_11231 method_70901(GpuTextureView texture0, class_12137 sampler0, GpuTextureView texture1,
                                           class_12137 sampler1) {
        return new class_11231(texture0, texture1, null, sampler0, sampler1, null);
    }

    /** [texture] with the game's lightmap as the third texture. */
    public static class_11231 method_70902(GpuTextureView texture, class_12137 sampler) {
        GpuTextureView lightmap = class_310.method_1551().field_1773.lightmapView();
        return new class_11231(texture, null, lightmap, sampler, null,
            com.mojang.blaze3d.systems.RenderSystem.getSamplerCache().method_75294(com.mojang.blaze3d.textures.FilterMode.LINEAR));
    }
}
