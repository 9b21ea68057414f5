// Stand-in for Controlify's axis input (triggers and stick directions), for running the mod without the game.
package dev.isxander.controlify.bindings.input;

import dev.isxander.controlify.controller.input.ControllerStateView;
import net.minecraft.class_2960;

public record AxisInput(class_2960 axis) implements Input {
    @Override
    public float state(ControllerStateView state) { return Math.max(0f, state.getAxisState(axis)); }
}
