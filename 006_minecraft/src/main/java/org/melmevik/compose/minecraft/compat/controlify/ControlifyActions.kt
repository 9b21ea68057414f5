/*
 * Adapts Controlify to the ControllerBackend interface. register turns an action id into a
 * Controlify binding when it can, or into a raw reader of the default button when Controlify
 * refuses, and returns an ActionState wrapping either one. Bindings are cached per id under the
 * lock on the bindings map, and their ids go into a concurrent set that isAction reads.
 * BindingState resolves its binding against the current controller on every call, while RawState
 * reads the gamepad state directly and compares it against a threshold. Once one registration
 * fails with IllegalStateException, all later registrations skip the API.
 */
package org.melmevik.compose.minecraft.compat.controlify

import dev.isxander.controlify.api.ControlifyApi
import dev.isxander.controlify.api.bind.ControlifyBindApi
import dev.isxander.controlify.api.bind.InputBinding
import dev.isxander.controlify.api.bind.InputBindingSupplier
import dev.isxander.controlify.bindings.input.AxisInput
import dev.isxander.controlify.bindings.input.ButtonInput
import dev.isxander.controlify.bindings.input.EmptyInput
import dev.isxander.controlify.bindings.input.Input
import dev.isxander.controlify.controller.ControllerEntity
import dev.isxander.controlify.controller.input.GamepadInputs
import dev.isxander.controlify.controller.input.InputComponent
import net.minecraft.class_2561
import org.apache.logging.log4j.LogManager
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * The [ControllerBackend] backed by the Controlify API. Instantiated only after the platform
 * reports Controlify is loaded, so the Controlify classes never resolve without it.
 */
internal object ControlifyActions : ControllerBackend {
    private val LOGGER = LogManager.getLogger("PolyCompose/Controller")
    /**
     * Input states above this value count as down, so a trigger axis at 0.6 is pressed and one at
     * exactly 0.5 is not.
     */
    private const val DIGITAL_THRESHOLD = 0.5f

    /** Registered bindings by id. */
    private val bindings = HashMap<String, InputBindingSupplier>()

    /**
     * Ids of the bindings made through [register]. Read by [isAction] without the lock, hence a
     * concurrent set.
     */
    private val actionIds = Collections.newSetFromMap(ConcurrentHashMap<Any, Boolean>())

    /**
     * Flips true once Controlify rejects a registration with an [IllegalStateException]; every
     * later action then reads its default button directly.
     */
    @Volatile
    private var locked = false

    override fun register(id: String, name: String, category: String, button: ControllerButton): ActionState {
        // The lookup and the insert run under the map's lock, so two threads registering the same
        // id share one binding. A repeated id gets a new BindingState over the cached supplier,
        // and its new name, category and button are ignored.
        val binding = synchronized(bindings) {
            bindings[id] ?: tryRegister(id, name, category, button)?.also {
                bindings[id] = it
                actionIds += it.bindId()
            }
        }
        // A null binding means registration was refused, so the action falls back to its default
        // button and cannot be rebound. Nothing is cached for that id, so a later call retries
        // tryRegister, which returns null at once while locked.
        return if (binding != null) BindingState(binding) else RawState(button.inputFor())
    }

    /** True when [binding] belongs to one of our actions. */
    fun isAction(binding: InputBinding): Boolean = binding.id() in actionIds

    private fun tryRegister(id: String, name: String, category: String, button: ControllerButton) =
        if (locked) {
            null
        } else {
            // An id like "mymod:menu/open" splits into "mymod" and "menu/open". An id with no
            // colon yields the whole id as both namespace and path.
            val namespace = id.substringBefore(':')
            val path = id.substringAfter(':')
            try {
                ControlifyBindApi.get().registerBinding { builder ->
                    builder
                        .id(namespace, path)
                        .name(class_2561.method_43471(name))
                        .category(class_2561.method_43471(category))
                        .defaultInput(button.inputFor())
                }
            } catch (t: IllegalStateException) {
                LOGGER.debug("Controlify bindings are locked, {} reads its default button directly", id, t)
                // Only IllegalStateException sets the flag; any other exception propagates to the
                // caller of register.
                locked = true
                null
            }
        }

    private fun currentController(): ControllerEntity? = ControlifyApi.get().currentController.orElse(null)

    /** A registered Controlify binding, which the user can rebind. */
    private class BindingState(private val supplier: InputBindingSupplier) : ActionState {
        override val isRebindable: Boolean get() = true

        private fun binding(): InputBinding? {
            // With no current controller the binding is null, so isDown and justPressed both
            // report false.
            return supplier.onOrNull(currentController() ?: return null)
        }

        override fun isDown(): Boolean = binding()?.digitalNow() ?: false
        override fun justPressed(): Boolean = binding()?.justPressed() ?: false
    }

    /** A fixed default button read straight off the gamepad: nothing registered, nothing rebindable. */
    private class RawState(private val input: Input) : ActionState {
        override val isRebindable: Boolean get() = false

        private fun inputs(): InputComponent? = currentController()?.input()?.orElse(null)

        override fun isDown(): Boolean {
            // EmptyInput comes from ControllerButton.NONE, so an action with no default button is
            // never down.
            if (input is EmptyInput) return false
            val state = inputs() ?: return false
            return input.state(state.stateNow()) > DIGITAL_THRESHOLD
        }

        override fun justPressed(): Boolean {
            if (input is EmptyInput) return false
            val state = inputs() ?: return false
            // A press edge means the input is above the threshold in the current state and at or
            // below it in the previous state, so a held button reports true only once.
            return input.state(state.stateNow()) > DIGITAL_THRESHOLD && input.state(state.stateThen()) <= DIGITAL_THRESHOLD
        }
    }
}

/**
 * Maps buttons by face position, so A is the south button and Y the north. Triggers map to axes,
 * so their analog values pass through DIGITAL_THRESHOLD rather than being read as on or off.
 */
private fun ControllerButton.inputFor(): Input = when (this) {
    ControllerButton.NONE -> EmptyInput()
    ControllerButton.A -> ButtonInput(GamepadInputs.SOUTH_BUTTON)
    ControllerButton.B -> ButtonInput(GamepadInputs.EAST_BUTTON)
    ControllerButton.X -> ButtonInput(GamepadInputs.WEST_BUTTON)
    ControllerButton.Y -> ButtonInput(GamepadInputs.NORTH_BUTTON)
    ControllerButton.LEFT_BUMPER -> ButtonInput(GamepadInputs.LEFT_SHOULDER_BUTTON)
    ControllerButton.RIGHT_BUMPER -> ButtonInput(GamepadInputs.RIGHT_SHOULDER_BUTTON)
    ControllerButton.LEFT_TRIGGER -> AxisInput(GamepadInputs.LEFT_TRIGGER_AXIS)
    ControllerButton.RIGHT_TRIGGER -> AxisInput(GamepadInputs.RIGHT_TRIGGER_AXIS)
    ControllerButton.LEFT_STICK -> ButtonInput(GamepadInputs.LEFT_STICK_BUTTON)
    ControllerButton.RIGHT_STICK -> ButtonInput(GamepadInputs.RIGHT_STICK_BUTTON)
    ControllerButton.BACK -> ButtonInput(GamepadInputs.BACK_BUTTON)
    ControllerButton.START -> ButtonInput(GamepadInputs.START_BUTTON)
    ControllerButton.DPAD_UP -> ButtonInput(GamepadInputs.DPAD_UP_BUTTON)
    ControllerButton.DPAD_DOWN -> ButtonInput(GamepadInputs.DPAD_DOWN_BUTTON)
    ControllerButton.DPAD_LEFT -> ButtonInput(GamepadInputs.DPAD_LEFT_BUTTON)
    ControllerButton.DPAD_RIGHT -> ButtonInput(GamepadInputs.DPAD_RIGHT_BUTTON)
}
