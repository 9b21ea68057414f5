// Stand-in for Controlify's binding input (how strongly something on the controller is held, 0..1), for running
// the mod without the game.
package dev.isxander.controlify.bindings.input;

import dev.isxander.controlify.controller.input.ControllerStateView;

public interface Input {
    float state(ControllerStateView state);
}
