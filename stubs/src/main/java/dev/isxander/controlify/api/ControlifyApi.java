// Stand-in for Controlify's API entry (the controller in use), for running the mod without the game.
package dev.isxander.controlify.api;

import dev.isxander.controlify.controller.ControllerEntity;
import java.util.Optional;

public interface ControlifyApi {
    static ControlifyApi get() { return StandInControlify.INSTANCE; }

    /** The controller in use, if one is connected. */
    Optional<ControllerEntity> getCurrentController();
}
