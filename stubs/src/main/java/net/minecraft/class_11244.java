// Stand-in for Minecraft's GUI element render state (a piece of GUI geometry: pipeline, textures, scissor and
// the vertices it writes), for running the mod without the game (intermediary class_11244).
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public interface class_11244 extends class_11384 {
    /** Writes the element's vertices. */
    void method_70917(class_4588 consumer);

    RenderPipeline comp_4055();

    class_11231 comp_4056();

    /** The clip rectangle in GUI pixels, or null. */
    class_8030 comp_4069();
}
