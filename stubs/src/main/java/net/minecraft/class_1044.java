// Stand-in for Minecraft's texture object (a GPU texture and its view, registered under an id), for running the
// mod without the game (intermediary class_1044).
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class class_1044 implements AutoCloseable {
    protected GpuTexture field_56974;
    protected GpuTextureView field_60597;

    public GpuTexture method_68004() {
        if (field_56974 == null) throw new IllegalStateException("Texture does not exist, can't get it before something initializes it");
        return field_56974;
    }

    public GpuTextureView method_71659() {
        if (field_60597 == null) throw new IllegalStateException("Texture view does not exist, can't get it before something initializes it");
        return field_60597;
    }

    @Override
    public void close() {
        if (field_60597 != null) field_60597.close();
        if (field_56974 != null) field_56974.close();
        field_60597 = null;
        field_56974 = null;
    }
}
