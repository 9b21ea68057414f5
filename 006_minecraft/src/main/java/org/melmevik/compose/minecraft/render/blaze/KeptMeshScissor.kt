package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.systems.RenderPass
import net.minecraft.class_8030

/** Applies a GUI scissor [area] to a render [pass]. */
interface KeptMeshScissor {
    /**
     * Implementations apply the scissor of area to pass.
     */
    fun `polycompose$enableScissor`(area: class_8030, pass: RenderPass)
}
