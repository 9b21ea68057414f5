/*
 * Checks the mod next to other mods in the game: Controlify controller input on compose screens
 * and its on-screen keyboard, Gnetum's rendering flag around offscreen GUI submits, and
 * GpuBackend's detection of VulkanMod. The controller tests share pad, which starts Controlify
 * with one controller the first time and returns a function that presses and releases a button,
 * with a tick after each change. The VulkanMod check loads the client classes afresh in a new
 * class loader beside a fake mod folder, so the GpuBackend it inspects is not the one already
 * loaded.
 */
package org.melmevik.compose.minecraft.jobs

import com.mojang.blaze3d.pipeline.RenderPipeline
import dev.isxander.controlify.api.StandInControlify
import dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint
import dev.isxander.controlify.controller.ControllerEntity
import dev.isxander.controlify.controller.input.GamepadInputs
import dev.isxander.controlify.controller.input.InputComponent
import dev.isxander.controlify.screenop.ScreenProcessorProvider
import dev.isxander.controlify.screenop.keyboard.KeyboardOverlayScreen
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import me.decce.gnetum.Gnetum
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_10799
import net.minecraft.class_11231
import net.minecraft.class_11244
import net.minecraft.class_11246
import net.minecraft.class_2960
import net.minecraft.class_4588
import net.minecraft.class_8030
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.host.BackStack
import org.melmevik.compose.minecraft.compat.GnetumOffscreenState
import org.melmevik.compose.minecraft.compat.controlify.ComposeScreenProcessor
import org.melmevik.compose.minecraft.jobs.launch.Game
import org.melmevik.compose.minecraft.jobs.launch.InGame
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.profile.ui.ProfilerScreen
import org.melmevik.compose.minecraft.render.GpuBackend

/** Other mods in the game: Controlify (stand-in), Gnetum (a fake of its flag class), VulkanMod. */
@ExtendWith(InGame::class)
class CompatJobTest {
    /** Starts the stand-in Controlify with a controller (once); gives a press and release of a button on it. */
    private fun pad(): (class_2960) -> Unit {
        // Touching Client.mc starts the game if no test has yet; Controlify's entry points are
        // then read from the loader.
        Client.mc
        val controlify = StandInControlify.INSTANCE
        // A current controller means an earlier test already started Controlify, so it starts once
        // per JVM.
        if (controlify.currentController.isEmpty) {
            controlify.start(FabricLoader.getInstance().getEntrypoints("controlify", ControlifyEntrypoint::class.java))
            controlify.setCurrentController(ControllerEntity("pad", InputComponent()))
        }
        val input = controlify.currentController.get().input().get()
        return { button ->
            input.stateNow().setButton(button, true); controlify.tick()
            input.stateNow().setButton(button, false); controlify.tick()
        }
    }

    @Test
    fun controllerBackClosesAComposeScreenUnlessItsOverlayTakesIt() {
        val press = pad()
        fun pressB() = press(GamepadInputs.EAST_BUTTON)
        val screen = ProfilerScreen()
        Client.setScreen(screen)
        Client.frames(2)
        // Controlify is given the mod's ComposeScreenProcessor for this compose screen.
        assertIs<ComposeScreenProcessor>(ScreenProcessorProvider.provide(screen))
        var overlayClosed = false
        lateinit var overlay: AutoCloseable
        // lateinit lets the back handler close its own registration, so the second press finds no
        // overlay left.
        overlay = BackStack.register { overlayClosed = true; overlay.close() }
        pressB()
        assertTrue(overlayClosed, "B closed the screen's overlay")
        // The first B went to the overlay alone, and the screen stays open.
        assertSame(screen, Client.mc.field_1755)
        pressB()
        assertNull(Client.mc.field_1755, "B closed the screen")
    }

    @Test
    fun onScreenKeyboardEditsTheFieldItCovers() {
        val press = pad()
        Client.frames(1)
        val screen = TextAndLinksJobTest.FieldScreen().also { McScreens.display(it) }
        Client.frames(2)
        // A press and release at 20,20 focus the field, so A then opens the keyboard on it.
        Client.click(0, 1, 20.0, 20.0)
        Client.click(0, 0, 20.0, 20.0)
        press(GamepadInputs.SOUTH_BUTTON)
        val keyboard = assertIs<KeyboardOverlayScreen>(Client.mc.field_1755, "A opened the on-screen keyboard")
        // typed applies the edits on the keyboard screen, drives two frames and returns the
        // field's text.
        fun typed(keys: KeyboardOverlayScreen.() -> Unit): String { keyboard.keys(); Client.frames(2); return screen.text }
        assertEquals("hey", typed { "hey".forEach { type(it) } })
        // 259 is GLFW's Backspace key code; it deletes the final y of "hey".
        assertEquals("he", typed { key(259) }, "Backspace")
        typed { moveCursor(-1) }
        // After moveCursor(-1) the cursor sits between h and e, so x lands there.
        assertEquals("hxe", typed { type('x') }, "cursor left, then x")
        Client.setScreen(null)
    }

    @Test
    fun gnetumRenderingIsOffWhileAnOffscreenStateTakesElements() {
        Client.mc
        var seen: Boolean? = null
        // comp_4274 records Gnetum.rendering at the moment it is called, capturing the flag's
        // value during the submit.
        val element = object : class_11244 {
            override fun method_70917(consumer: class_4588) {}
            override fun comp_4055(): RenderPipeline = class_10799.field_56883
            override fun comp_4056(): class_11231 = class_11231.NO_TEXTURE
            override fun comp_4069(): class_8030? = null
            override fun comp_4274(): class_8030 { seen = Gnetum.rendering; return class_8030(0, 0, 4, 4) }
        }
        val onscreen = class_11246()
        // Submitted to a plain class_11246, the flag stays on.
        onscreen.method_70919(element)
        assertEquals(true, seen)
        // The state is marked offscreen through the GnetumOffscreenState interface that the mixin
        // adds.
        val offscreen = class_11246().also { (it as GnetumOffscreenState).`polycompose$markOffscreen`() }
        offscreen.method_70919(element)
        assertEquals(false, seen, "Gnetum's flag is off during the offscreen submit")
        assertTrue(Gnetum.rendering, "and restored after it")
    }

    @Test
    fun gpuBackendSeesTheGlDeviceAndVulkanMod() {
        Client.mc
        // Nothing named vulkanmod is loaded in this JVM, so the backend reads as OpenGL.
        assertFalse(GpuBackend.isVulkanMod)
        assertEquals(GpuBackend.Kind.OPENGL, GpuBackend.kind)
        assertFalse(GpuBackend.isVulkan)
        // the same client code next to VulkanMod
        val seen = Client.besideGame(arrayOf(Client.fakeMod("vulkanmod", "VulkanMod")) + Game.current.urLs) { loader ->
            val backend = loader.loadClass(GpuBackend::class.java.name)
            // The class from the new loader differs from the one compiled against, so the object's
            // INSTANCE and getters are reached by reflection.
            val instance = backend.getField("INSTANCE").get(null)
            backend.getMethod("isVulkanMod").invoke(instance) to backend.getMethod("getKind").invoke(instance).toString()
        }
        assertEquals(true to "VULKAN_MOD", seen)
    }
}
