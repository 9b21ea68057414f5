package org.melmevik.compose.minecraft.jobs

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.minecraft.jobs.launch.Game
import org.melmevik.compose.minecraft.jobs.launch.InGame
import org.melmevik.compose.minecraft.platform.GlassSupport
import org.melmevik.compose.minecraft.platform.GlassSurface

/** GlassSupport's answer: glass on screens and the HUD in the game, refused next to VulkanMod. */
@ExtendWith(InGame::class)
class GlassSupportJobTest {
    @Test
    fun glassIsSupportedUnlessVulkanModReplacesTheGuiPipeline() {
        Client.mc
        assertTrue(GlassSupport.screen && GlassSupport.hud)
        assertNull(GlassSupport.unsupportedReason(GlassSurface.Screen))
        // the same client code next to VulkanMod
        val reason = Client.besideGame(arrayOf(Client.fakeMod("vulkanmod", "VulkanMod")) + Game.current.urLs) { loader ->
            val surface = loader.loadClass(GlassSurface::class.java.name)
            loader.loadClass(GlassSupport::class.java.name).getMethod("unsupportedReason", surface).invoke(null, surface.getField("Hud").get(null))
        }
        assertEquals("VulkanMod replaces the GUI pipeline", reason)
    }
}
