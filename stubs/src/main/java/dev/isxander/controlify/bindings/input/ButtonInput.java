// Stand-in for Controlify's button input, for running the mod without the game.
package dev.isxander.controlify.bindings.input;

import dev.isxander.controlify.controller.input.ControllerStateView;
import net.minecraft.class_2960;

public record ButtonInput(class_2960 button) implements Input {
    @Override
    public float state(ControllerStateView state) { return state.isButtonDown(button) ? 1f : 0f; }
}
