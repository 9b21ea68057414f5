/*
 * Checks GlassSupport's answer in the running game, then again in a separate class loader that
 * also sees a fake mod with the id vulkanmod. It then shows a backdrop with a blur effect on a
 * Compose screen and checks the draw passes it records. In the second loader the same GlassSupport
 * class is called through reflection, because those classes are not the test's own.
 */
package org.melmevik.compose.minecraft.jobs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.effect.Backdrop
import org.melmevik.compose.effect.Effect
import org.melmevik.compose.effect.backdrop
import org.melmevik.compose.minecraft.jobs.launch.Game
import org.melmevik.compose.minecraft.jobs.launch.InGame
import org.melmevik.compose.minecraft.platform.GlassSupport
import org.melmevik.compose.minecraft.platform.GlassSurface
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.screen.ComposeScreen

/** GlassSupport's answer: glass on screens and the HUD in the game, refused next to VulkanMod; a backdrop's passes. */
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
            // unsupportedReason is called as a static method, with GlassSurface.Hud read as a
            // static field of the loaded class.
            loader.loadClass(GlassSupport::class.java.name).getMethod("unsupportedReason", surface).invoke(null, surface.getField("Hud").get(null))
        }
        assertEquals("VulkanMod replaces the GUI pipeline", reason)
    }

    @Test
    fun backdropOnAComposeScreenDrawsItsEffectPasses() {
        McScreens.display(object : ComposeScreen() {
            @Composable
            override fun compose() = Box(Modifier.size(100.dp).backdrop(Backdrop(effects = listOf(Effect.Blur(4.dp)))))
        })
        Client.frameColours(2)
        // After two frames, only passes labelled PolyCompose backdrop are read. Across their
        // draws, the set of pipeline locations must be exactly the blur and the backdrop
        // pipelines, no more and no fewer.
        val drawn = Client.mc.device().passes().filter { it.label == "PolyCompose backdrop" }.flatMap { it.draws() }
        assertEquals(setOf("polycompose:pipeline/poly_blur", "polycompose:pipeline/poly_backdrop"), drawn.map { "${it.pipeline().location}" }.toSet())
        Client.setScreen(null)
    }
}
