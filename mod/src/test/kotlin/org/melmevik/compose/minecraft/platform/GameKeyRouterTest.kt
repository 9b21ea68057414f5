package org.melmevik.compose.minecraft.platform

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerButton
import java.nio.file.Files
import net.minecraft.class_310
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.host.GameInputLayer
import org.melmevik.compose.host.KeyState
import org.melmevik.compose.minecraft.hud.HudInput
import org.melmevik.compose.minecraft.hud.HudInputTarget
import org.melmevik.compose.minecraft.hud.HudLayer
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GameKeyRouterTest {
    init {
        class_310(Files.createTempDirectory("key-router"), 0L, 320, 240)
    }

    /** A HUD scene with a focused text field: it takes every key sent to it. */
    private class Scene : HudInputTarget {
        override val takingInput = true
        override var textFocused = true
        val keys = ArrayList<KeyEventType>()
        override fun collectLayers(into: MutableList<HudLayer>) {}
        override fun claims(layer: HudLayer, position: Offset) = false
        override fun press(button: PointerButton) = false
        override fun release(button: PointerButton) {}
        override fun scroll(x: Double, y: Double) = false
        override fun sendKey(event: KeyEvent): Boolean = keys.add(event.type)
        override fun releaseFocus() { textFocused = false }
    }

    private class Layer(override val order: Int) : GameInputLayer {
        val seen = ArrayList<KeyState>()
        var consumes: (KeyState) -> Boolean = { false }
        override fun consumeKey(key: Int, state: KeyState): Boolean = seen.add(state).let { consumes(state) }
    }

    private val scene = Scene()
    private val above = Layer(GameInputLayer.ABOVE_HUD_LAYERS)
    private val below = Layer(GameInputLayer.BELOW_HUD_LAYERS)
    private val handles = listOf(ComposeHost.addGameInput(below), ComposeHost.addGameInput(above))

    @AfterTest
    fun cleanUp() {
        handles.forEach { it.close() }
        HudInput.unregister(scene)
    }

    @Test
    fun focusedHudSceneTakesKeysBeforeTheLayersBelowIt() {
        HudInput.register(scene)
        val a = GLFW.GLFW_KEY_A
        assertTrue(GameKeyRouter.consume(a, KeyState.Pressed))
        assertTrue(GameKeyRouter.consume(a, KeyState.Released))
        assertEquals(listOf(KeyEventType.KeyDown, KeyEventType.KeyUp), scene.keys)
        assertEquals(listOf(KeyState.Pressed, KeyState.Released), above.seen, "layers above the HUD are asked first")
        assertTrue(below.seen.isEmpty(), "nothing goes past the focused scene")

        // A layer above the HUD that consumes the key keeps it from the scene.
        above.consumes = { true }
        assertTrue(GameKeyRouter.consume(GLFW.GLFW_KEY_B, KeyState.Pressed))
        assertEquals(2, scene.keys.size)
        above.consumes = { false }

        // Without focus the key goes on to the layers below the HUD and the game.
        scene.textFocused = false
        assertFalse(GameKeyRouter.consume(GLFW.GLFW_KEY_C, KeyState.Pressed))
        assertEquals(listOf(KeyState.Pressed), below.seen)
        // The release of a key whose press went to the game goes to the game too, even when a
        // layer takes it.
        above.consumes = { it == KeyState.Released }
        assertFalse(GameKeyRouter.consume(GLFW.GLFW_KEY_C, KeyState.Released))
        assertEquals(2, scene.keys.size)
    }
}
