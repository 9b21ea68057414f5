// Stand-in for Controlify's empty input (bound to nothing), for running the mod without the game.
package dev.isxander.controlify.bindings.input;

import dev.isxander.controlify.controller.input.ControllerStateView;

public record EmptyInput() implements Input {
    @Override
    public float state(ControllerStateView state) { return 0f; }
}
