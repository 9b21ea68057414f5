/*
 * Implements the host's controller backend on Controlify. Each action spec becomes a Controlify
 * input binding while registration is still accepted, and otherwise a reader of its default
 * gamepad input. register caches suppliers by action id under a lock, so repeat calls reuse one
 * binding, and records binding ids for isAction. After the first registration that throws
 * IllegalStateException, the locked flag sends every later spec straight to the fallback. Both
 * state classes look up the current controller on every query, so they report false while none is
 * present.
 */
package org.melmevik.compose.minecraft.compat.controlify

import androidx.compose.ui.geometry.Offset
import dev.isxander.controlify.api.ControlifyApi
import dev.isxander.controlify.api.bind.ControlifyBindApi
import dev.isxander.controlify.api.bind.InputBinding
import dev.isxander.controlify.api.bind.InputBindingSupplier
import dev.isxander.controlify.bindings.BindContext
import dev.isxander.controlify.bindings.RadialIcons
import dev.isxander.controlify.bindings.input.AxisInput
import dev.isxander.controlify.bindings.input.ButtonInput
import dev.isxander.controlify.bindings.input.EmptyInput
import dev.isxander.controlify.bindings.input.Input
import dev.isxander.controlify.controller.ControllerEntity
import dev.isxander.controlify.controller.input.GamepadInputs
import dev.isxander.controlify.controller.input.InputComponent
import net.minecraft.class_2561
import net.minecraft.class_310
import org.apache.logging.log4j.LogManager
import org.melmevik.compose.host.controller.ControllerActionSpec
import org.melmevik.compose.host.controller.ControllerActionState
import org.melmevik.compose.host.controller.ControllerBackend
import org.melmevik.compose.host.controller.ControllerButton
import org.melmevik.compose.host.controller.ControllerContext
import org.melmevik.compose.minecraft.platform.LoadedMods
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

@Suppress("UnstableApiUsage")
internal object ControlifyActions : ControllerBackend {
    private val LOGGER = LogManager.getLogger("PolyCompose/Controller")

    /** Game pads express buttons as analog values, so a digital press is one past this threshold. */
    private const val DIGITAL_THRESHOLD = 0.5f

    /** Keyed by the action's id, so a re-registration finds the binding it made before. */
    private val bindings = HashMap<String, InputBindingSupplier>()
    /**
     * Ids of bindings made through register. It is a concurrent set because isAction reads it
     * without taking the bindings lock.
     */
    private val actionIds = Collections.newSetFromMap(ConcurrentHashMap<Any, Boolean>())
    /**
     * Set once Controlify refuses a registration and never cleared here. It is volatile so every
     * thread calling tryRegister sees the refusal.
     */
    @Volatile private var locked = false

    override fun register(spec: ControllerActionSpec): ControllerActionState {
        // Never register a second Controlify binding for the same id.
        val supplier = synchronized(bindings) {
            // A null from tryRegister is not cached, so a later call for the same id tries again,
            // but returns null at once while locked is set.
            bindings[spec.id] ?: tryRegister(spec)?.also { supplier ->
                bindings[spec.id] = supplier
                actionIds += supplier.bindId()
            }
        }
        // Without a binding, the action reads its default button directly and cannot be rebound.
        return if (supplier != null) BindingState(supplier)
        else RawState(inputFor(spec.defaultButton), bindContext(spec.context))
    }

    /** True when [binding] belongs to one of our actions. */
    fun isAction(binding: InputBinding): Boolean = binding.id() in actionIds

    /**
     * A stick as an Offset, in input space: an axis is positive to the right and down, so down
     * needs no negation.
     */
    override fun stick(right: Boolean): Offset {
        // A missing controller, input component or state at any step gives Offset.Zero.
        val state = currentController()?.input()?.orElse(null)?.stateNow() ?: return Offset.Zero

        // Each component is the positive axis minus its opposite. For example, left-stick right
        // 0.8 and left 0 give x = 0.8, and up 0.3 with down 0 gives y = -0.3.
        return if (right) Offset(
            state.getAxisState(GamepadInputs.RIGHT_STICK_AXIS_RIGHT) -
                state.getAxisState(GamepadInputs.RIGHT_STICK_AXIS_LEFT),
            state.getAxisState(GamepadInputs.RIGHT_STICK_AXIS_DOWN) -
                state.getAxisState(GamepadInputs.RIGHT_STICK_AXIS_UP),
        ) else Offset(
            state.getAxisState(GamepadInputs.LEFT_STICK_AXIS_RIGHT) -
                state.getAxisState(GamepadInputs.LEFT_STICK_AXIS_LEFT),
            state.getAxisState(GamepadInputs.LEFT_STICK_AXIS_DOWN) -
                state.getAxisState(GamepadInputs.LEFT_STICK_AXIS_UP),
        )
    }

    /**
     * Registers a non-radial, screen-only binding. The result is neither cached in bindings nor
     * added to actionIds. It is null when Controlify refuses.
     */
    fun registerGuiBinding(
        id: String,
        name: String,
        button: ControllerButton,
    ): InputBindingSupplier? = tryRegister(ControllerActionSpec(
        id = id,
        name = name,
        defaultButton = button,
        category = "polycompose.controller.category",
        radial = false,
        context = ControllerContext.Screens,
    ))

    private fun tryRegister(spec: ControllerActionSpec): InputBindingSupplier? {
        if (locked) return null

        // "mod:open_menu" splits into namespace "mod" and path "open_menu". An id without a colon,
        // such as "menu", yields "menu" for both, since both substring calls return the whole
        // string when the delimiter is missing.
        val namespace = spec.id.substringBefore(':')
        val path = spec.id.substringAfter(':')

        return try {
            // The category label uses LoadedMods' name for the category key, falling back to the
            // key itself.
            ControlifyBindApi.get().registerBinding { builder ->
                builder
                    .id(namespace, path)
                    .name(class_2561.method_43471(spec.name))
                    .category(class_2561.method_48321(
                        spec.category,
                        LoadedMods.name(spec.category) ?: spec.category,
                    ))
                    .defaultInput(inputFor(spec.defaultButton))
                // Anywhere maps to null, so allowedContexts is not called and the builder keeps
                // its default.
                bindContext(spec.context)?.let(builder::allowedContexts)
                if (spec.radial) builder.radialCandidate(RadialIcons.EMPTY)
                builder
            }
        } catch (exception: IllegalStateException) {
            LOGGER.debug(
                "Controlify bindings are locked, {} reads its default button directly",
                spec.id,
                exception,
            )
            // Only IllegalStateException is treated as the registration lock. Any other exception
            // propagates to the caller.
            locked = true
            null
        }
    }

    private fun bindContext(context: ControllerContext): BindContext? = when (context) {
        ControllerContext.Gameplay -> BindContext.IN_GAME
        ControllerContext.Screens -> BindContext.ANY_SCREEN
        ControllerContext.Anywhere -> null
    }

    fun currentController(): ControllerEntity? = ControlifyApi.get().currentController.orElse(null)

    /**
     * Triggers are analog axes and everything else is a button. NONE becomes EmptyInput, which
     * RawState reports as never pressed.
     */
    private fun inputFor(button: ControllerButton): Input = when (button) {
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

    /** An action Controlify registered, so the controls page rebinds it. */
    private class BindingState(private val supplier: InputBindingSupplier) : ControllerActionState {
        /**
         * Controlify owns the binding, so its controls page can remap it.
         */
        override val isRebindable: Boolean get() = true

        /** A binding belongs to a controller, so there is none while no controller is current. */
        private fun binding(): InputBinding? =
            currentController()?.let(supplier::onOrNull)

        /**
         * False while no controller is current or the supplier has no binding for it.
         */
        override val isDown: Boolean get() = binding()?.digitalNow() ?: false
        override fun justPressed(): Boolean = binding()?.justPressed() ?: false
    }

    /** An action Controlify refused, read off its default button directly. */
    private class RawState(
        private val input: Input,
        private val context: BindContext?,
    ) : ControllerActionState {
        override val isRebindable: Boolean get() = false

        /** The current controller's inputs, or null outside [context] or without a controller. */
        private fun inputs(): InputComponent? {
            // Any result other than true from the context check counts as outside the context, so
            // the action reads as not pressed.
            if (context != null && context.isApplicable().apply(class_310.method_1551()) != true) return null

            return currentController()?.input()?.orElse(null)
        }

        override val isDown: Boolean get() {
            if (input is EmptyInput) return false
            val component = inputs() ?: return false
            // A trigger at 0.7 counts as down. At exactly 0.5 it does not, because the comparison
            // is strict.
            return input.state(component.stateNow()) > DIGITAL_THRESHOLD
        }

        override fun justPressed(): Boolean {
            if (input is EmptyInput) return false
            val component = inputs() ?: return false
            // A press is an edge. A previous state of 0.4 and a current state of 0.6 gives true,
            // while a button held at 0.6 in both states gives false.
            return input.state(component.stateNow()) > DIGITAL_THRESHOLD &&
                input.state(component.stateThen()) <= DIGITAL_THRESHOLD
        }
    }
}
