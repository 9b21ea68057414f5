/*
 * Shows item icons, nine-slice GUI sprites, player faces and the player preview on ComposeScreens,
 * then checks what the frames drew: the device's passes and textures, the texels bound by draws,
 * and a counter on the game's renderer. shown opens a screen, draws frames, and returns the texels
 * bound in the last frame before it closes the screen. Test textures are written into Client.pack
 * and loaded with Client.reload before they are shown. The player test puts a world with a
 * subclassed player in place and clears it in a finally.
 */
package org.melmevik.compose.minecraft.jobs

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mojang.authlib.GameProfile
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import net.minecraft.class_1068
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_99010
import net.minecraft.class_99012
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.host.OverlayRenderer
import org.melmevik.compose.minecraft.jobs.launch.InGame
import org.melmevik.compose.minecraft.mc.McGuiSprite
import org.melmevik.compose.minecraft.mc.McItemAtlas
import org.melmevik.compose.minecraft.mc.McItemIcon
import org.melmevik.compose.minecraft.mc.McItemIcons
import org.melmevik.compose.minecraft.mc.McPlayerFace
import org.melmevik.compose.minecraft.mc.McPlayerFaces
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.preview.PlayerPreview
import org.melmevik.compose.minecraft.screen.ComposeScreen
import org.melmevik.compose.render.RenderContext

/** Minecraft content in a mod's Compose UI: item icons, GUI sprites, player faces, the player preview. */
@ExtendWith(InGame::class)
class McContentJobTest {
    /** Shows [content] in a ComposeScreen for [frames] frames and returns the texels the last frame's draws bound. */
    private fun shown(frames: Int = 3, content: @Composable () -> Unit): Set<Int> {
        // A frame is drawn before the screen opens. frames - 1 more frames and frameColours follow
        // with the screen shown, and boundTexels is read before McScreens.close.
        Client.frames(1)
        McScreens.display(object : ComposeScreen() {
            @Composable
            override fun compose() = content()
        })
        Client.frames(frames - 1)
        Client.frameColours()
        return Client.boundTexels().also { McScreens.close() }
    }

    @Test
    fun itemIconIsBakedIntoTheAtlasAndDrawnFromIt() {
        // A stack of 5 of an item built from the identifier diamond.
        val stack = class_1799(class_1792(class_2960.method_60656("diamond")), 5)
        Client.frames(1)
        // Passes are cleared after a frame with no icon screen, so the atlas checks below see only
        // passes drawn while this screen was open.
        Client.mc.device().clearPasses()
        McScreens.display(object : ComposeScreen() {
            @Composable
            override fun compose() = McItemIcon(stack, size = 32.dp)
        })
        Client.frames(3)
        McScreens.close()
        assertTrue(McItemIcons.available)
        // There must be exactly one atlas target. Its method_71639 value is compared by identity
        // with each pass's colour target and with each draw's texture views.
        val atlas = McItemAtlas.atlasTargets().single().method_71639()
        val passes = Client.mc.device().passes()
        assertTrue(passes.any { it.color === atlas }, "the item was baked into its atlas page")
        assertTrue(passes.any { p -> p.draws().any { d -> d.textures().values.any { it.view() === atlas } } }, "and drawn from it")
        // the same icon through a handle, drawn by a mod's overlay
        val handle = McItemIcons.open(stack)
        var drawn = false
        val overlay = ComposeHost.addOverlay(object : OverlayRenderer {
            override val visible = true
            override fun prepare(guiWidth: Float, guiHeight: Float) = true
            override fun draw(ctx: RenderContext) { drawn = handle.draw(ctx, 0f, 0f, 16f, 16f) }
        })
        Client.frames(3)
        overlay.close()
        handle.close()
        assertTrue(drawn, "the handle drew from the atlas")
    }

    @Test
    fun guiSpriteIsReadFromTheResourcePacksAndDrawn() {
        val magenta = 0xFFFF00FF.toInt()
        // An 8 by 8 magenta PNG plus an mcmeta that declares nine-slice scaling with a 2-pixel
        // border. The reload loads both before the sprite is shown at 48 dp.
        Client.png("assets/mymod/textures/gui/sprites/panel.png", 8, 8, magenta)
        Files.writeString(Client.pack.resolve("assets/mymod/textures/gui/sprites/panel.png.mcmeta"),
            """{"gui": {"scaling": {"type": "nine_slice", "width": 8, "height": 8, "border": 2}}}""")
        Client.reload()
        assertTrue(magenta in shown { McGuiSprite("mymod:panel", size = 48.dp) })
    }

    @Test
    fun playerFaceAndPreviewOfTheLocalPlayerWithItsNameTag() {
        val cyan = 0xFF00FFFF.toInt()
        // Both default skins are painted cyan, so a cyan texel shows the face came from a default
        // skin, whichever of the two is used.
        for (skin in listOf("wide/steve", "slim/alex")) Client.png("assets/minecraft/textures/entity/player/$skin.png", 64, 64, cyan)
        Client.reload()
        val id = Client.mc.method_1548().method_44717()
        assertNotNull(McPlayerFaces.defaultLayers(id), "the default skin's face")
        var named = 0
        // getName is overridden only to count calls. named is how the test sees whether a name tag
        // was asked for.
        val player = object : class_99012(GameProfile(id, "Player"), class_1068.method_4648(id)) {
            override fun getName(): class_2561 = super.getName().also { named++ }
        }
        // The world holds only this player, which is also passed as the local one. The finally
        // clears the world again.
        Client.mc.setWorld(class_99010().apply { addPlayer(player) }, player, null)
        try {
            assertTrue(cyan in shown { McPlayerFace(null, size = 32.dp) }, "the face was drawn from the default skin")
            // modelsDrawn is read before the preview, so the later assert can see whether the
            // preview added a model draw.
            val drawn = Client.mc.field_1773.method_72911().modelsDrawn()
            shown { PlayerPreview(null, Modifier.size(60.dp), showNameTag = false) }
            // With showNameTag false, getName must never be called.
            assertEquals(0, named, "the game shows no name tag on its own player")
            assertTrue(Client.mc.field_1773.method_72911().modelsDrawn() > drawn, "the player was drawn into the preview")
            shown { PlayerPreview(null, Modifier.size(60.dp), showNameTag = true) }
            assertTrue(named > 0, "the preview asked for the name tag")
        } finally {
            Client.mc.setWorld(null, null, null)
        }
    }
}
