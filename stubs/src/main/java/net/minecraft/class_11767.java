// Stand-in for Minecraft's text renderable (a laid-out glyph or text effect that writes its own quads), for
// running the mod without the game (intermediary class_11767).
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import org.joml.Matrix4f;

public interface class_11767 {
    /** The pipeline the GUI draws it with. */
    RenderPipeline method_73400();

    /** Writes its quads mapped by [pose]; [gui] keeps a shadow at the same depth as the glyph. */
    void method_73403(Matrix4f pose, class_4588 consumer, int packedLight, boolean gui);

    /** The texture it samples. */
    GpuTextureView comp_4629();

    /** A glyph (intermediary class_11767.class_12238). */
    interface class_12238 extends class_11767 {}
}
