// Stand-in for blaze3d's compiled pipeline (what the device made of a RenderPipeline), for running the mod
// without the game.
package com.mojang.blaze3d.pipeline;

public interface CompiledRenderPipeline {
    boolean isValid();
}
