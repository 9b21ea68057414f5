// Stand-in for Controlify's key-mapping emulation (a controller binding driving a vanilla key mapping), for
// running the mod without the game.
package dev.isxander.controlify.bindings.output;

import dev.isxander.controlify.api.bind.InputBinding;
import dev.isxander.controlify.bindings.KeyMappingHandle;

public class KeyMappingEmulationOutput {
    private final InputBinding binding;
    private final KeyMappingHandle handle;

    public KeyMappingEmulationOutput(InputBinding binding, KeyMappingHandle handle) {
        this.binding = binding;
        this.handle = handle;
    }

    /** Presses or releases the key mapping as the binding is held. */
    public void push() { handle.controlify$setPressed(binding.digitalNow()); }
}
