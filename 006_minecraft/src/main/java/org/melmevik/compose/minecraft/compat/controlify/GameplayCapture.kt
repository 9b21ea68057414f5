package org.melmevik.compose.minecraft.compat.controlify

import androidx.compose.runtime.internal.StabilityInferred
import dev.isxander.controlify.api.bind.InputBinding
import dev.isxander.controlify.bindings.BindContext
import dev.isxander.controlify.bindings.ControlifyBindings
import dev.isxander.controlify.ingame.ControllerPlayerMovement
import dev.isxander.controlify.ingame.DualInput
import net.minecraft.class_10185
import net.minecraft.class_310
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.compose.minecraft.platform.McScreens
import java.lang.reflect.Field

/** Cuts the gamepad off from the in-game `PlayerInput`s while any surface has claimed the pad. */
@StabilityInferred(parameters = 1)
object GameplayCapture {
    /** The fields of [DualInput], made accessible once; empty when reflection fails. */
    private val dualInputs: List<Field> by lazy {
        // Any reflection failure leaves the list empty, so a DualInput then yields no controller
        // movements.
        runCatching { DualInput::class.java.declaredFields.onEach { it.isAccessible = true }.toList() }.getOrElse { emptyList() }
    }

    /** True while a surface has captured the pad and no vanilla screen is open. */
    @JvmStatic
    fun blocksGameplay(): Boolean = Controllers.isGameplayCaptured && McScreens.current() == null

    /**
     * Per-tick: while gameplay is blocked, clears the sneak bit still held by the controller
     * movement inputs of the local player.
     */
    fun releaseSneak() {
        if (!blocksGameplay()) return
        // With no local player or no input there is nothing to release.
        val input = class_310.method_1551().field_1724?.field_3913 ?: return
        for (movement in controllerInputs(input)) {
            val keys = movement.field_54155
            // The value is rebuilt rather than edited. Only the sneak component becomes false and
            // every other component is copied.
            if (keys.comp_3164()) {
                movement.field_54155 =
                    class_10185(
                        keys.comp_3159(),
                        keys.comp_3160(),
                        keys.comp_3161(),
                        keys.comp_3162(),
                        keys.comp_3163(),
                        false,
                        keys.comp_3165(),
                    )
            }
        }
    }

    /**
     * A DualInput may hold several movements. Fields that cannot be read or are not controller
     * movements are skipped.
     */
    private fun controllerInputs(input: Any?): List<ControllerPlayerMovement> =
        when (input) {
            is ControllerPlayerMovement -> listOf(input)
            is DualInput -> dualInputs.mapNotNull { runCatching { it.get(input) }.getOrNull() as? ControllerPlayerMovement }
            else -> emptyList()
        }

    /**
     * Only in-game bindings are suppressed, and only while gameplay is blocked.
     */
    @JvmStatic
    fun suppresses(binding: InputBinding): Boolean =
        blocksGameplay() &&
            BindContext.IN_GAME in binding.contexts() &&
            // Pause always gets through.
            binding.id() != ControlifyBindings.PAUSE.bindId() &&
            // Our own actions always get through.
            !ControlifyActions.isAction(binding)
}
