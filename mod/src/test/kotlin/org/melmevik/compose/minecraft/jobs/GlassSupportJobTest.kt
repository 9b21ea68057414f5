package org.melmevik.compose.minecraft.jobs

import java.net.URLClassLoader
import java.nio.file.Files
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
        val vulkanMod = Files.createTempDirectory("vulkanmod")
        Files.writeString(vulkanMod.resolve("fabric.mod.json"), """{"schemaVersion":1,"id":"vulkanmod","name":"VulkanMod","version":"1"}""")
        val loader = URLClassLoader(arrayOf(vulkanMod.toUri().toURL()) + Game.current.urLs, ClassLoader.getPlatformClassLoader())
        val thread = Thread.currentThread()
        val context = thread.contextClassLoader
        thread.contextClassLoader = loader
        val reason = try {
            val surface = loader.loadClass(GlassSurface::class.java.name)
            loader.loadClass(GlassSupport::class.java.name).getMethod("unsupportedReason", surface).invoke(null, surface.getField("Hud").get(null))
        } finally {
            thread.contextClassLoader = context
        }
        assertEquals("VulkanMod replaces the GUI pipeline", reason)
    }
}
