// Stand-in for Controlify's mod entrypoint, for running the mod without the game.
package dev.isxander.controlify.api.entrypoint;

import dev.isxander.controlify.api.ControlifyApi;

public interface ControlifyEntrypoint {
    void onControlifyPreInit(PreInitContext context);

    void onControlifyInit(InitContext context);

    void onControllersDiscovered(ControlifyApi controlify);
}
