/*
 * Checks a controller action registered through ControllerActions in two setups. The first runs
 * inside the game with StandInControlify: it registers the action, presses the bound button
 * through Controlify's own input state and ticks, then closes the listener and the action. The
 * second builds a separate class loader whose classpath leaves out Controlify's mod jar, loads the
 * same classes there and reads their availability by reflection.
 */
package org.melmevik.compose.minecraft.jobs

import dev.isxander.controlify.api.StandInControlify
import dev.isxander.controlify.api.bind.ControlifyBindApi
import dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint
import dev.isxander.controlify.controller.ControllerEntity
import dev.isxander.controlify.controller.input.GamepadInputs
import dev.isxander.controlify.controller.input.InputComponent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import net.fabricmc.loader.api.FabricLoader
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.minecraft.compat.controlify.ControllerActions
import org.melmevik.compose.minecraft.compat.controlify.ControllerButton
import org.melmevik.compose.minecraft.jobs.launch.Game
import org.melmevik.compose.minecraft.jobs.launch.InGame

/** A mod's controller action: a Controlify binding (raw button once bindings are locked), inert without Controlify. */
@ExtendWith(InGame::class)
class ControllerActionsJobTest {
    @Test
    fun actionRegistersWithControlifyAndFiresOnEachPress() {
        // Client.mc is read only for its side effect, ahead of any Controlify call.
        Client.mc
        val controlify = StandInControlify.INSTANCE
        // Whether a controller is already current decides what the later asserts expect: before
        // Controlify starts, the action is a binding the player can rebind; after it starts, it is
        // not.
        val started = controlify.currentController.isPresent
        val action = ControllerActions.register("mymod:open_menu", "key.mymod.open_menu", ControllerButton.X, "mymod")
        assertTrue(ControllerActions.isAvailable && action.isActive)
        // before Controlify starts the action is a binding the player can rebind, registered once
        assertEquals(!started, action.isRebindable)
        // Registering the same id a second time must not add another binding. If Controlify had
        // already started, no binding is registered at all, so the expected count is 0.
        ControllerActions.register("mymod:open_menu", "key.mymod.open_menu", ControllerButton.X, "mymod")
        assertEquals(if (started) 0 else 1, ControlifyBindApi.get().registered().count { it.bindId().toString() == "mymod:open_menu" })
        if (!started) {
            // Only when Controlify had not started does the test start it with the game's
            // controlify entrypoints and give it a fresh controller named pad, so the code below
            // runs the same way in both cases.
            controlify.start(FabricLoader.getInstance().getEntrypoints("controlify", ControlifyEntrypoint::class.java))
            controlify.setCurrentController(ControllerEntity("pad", InputComponent()))
        }
        val input = controlify.currentController.get().input().get()
        var presses = 0
        val listener = action.onPress { presses++ }
        // ControllerButton.X is pressed here as GamepadInputs.WEST_BUTTON. Each round holds it
        // through two ticks and releases it on a third, so two rounds must give exactly two calls,
        // not one call per tick held.
        repeat(2) {
            input.stateNow().setButton(GamepadInputs.WEST_BUTTON, true)
            controlify.tick()
            controlify.tick()
            input.stateNow().setButton(GamepadInputs.WEST_BUTTON, false)
            controlify.tick()
        }
        assertEquals(2, presses, "one call a press, however long it is held")
        // The listener is closed before the action, and a closed action reports itself inactive.
        listener.close()
        action.close()
        assertFalse(action.isActive)
    }

    @Test
    fun withoutControlifyActionsAreInactive() {
        // Takes the game's classpath without any URL containing mods/controlify, so the loader
        // that besideGame builds cannot see Controlify.
        val urls = Game.current.urLs.filterNot { "mods/controlify" in it.toString() }.toTypedArray()
        val (available, active) = Client.besideGame(urls) { loader ->
            val actions = loader.loadClass(ControllerActions::class.java.name)
            // The calls go through reflection because these classes come from the other loader.
            // register gets only the id and the key, and isAvailable is called on the object's
            // INSTANCE field.
            val action = actions.getMethod("register", String::class.java, String::class.java).invoke(null, "mymod:open_menu", "key.mymod.open_menu")
            actions.getMethod("isAvailable").invoke(actions.getField("INSTANCE").get(null)) to action.javaClass.getMethod("isActive").invoke(action)
        }
        assertEquals(false to false, available to active)
    }
}
