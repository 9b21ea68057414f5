// Stand-in for Controlify's events, for running the mod without the game.
package dev.isxander.controlify.api.event;

import dev.isxander.controlify.controller.ControllerEntity;

public final class ControlifyEvents {
    /** Each tick of the controller in use. */
    public static final ControlifyEvent<ActiveControllerTicked> ACTIVE_CONTROLLER_TICKED = new ControlifyEvent<>();

    private ControlifyEvents() {}

    public record ActiveControllerTicked(ControllerEntity controller) {}
}
