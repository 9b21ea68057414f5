// Stand-in for Controlify's controller movement input (moves the local player from the controller), for running
// the mod without the game.
package dev.isxander.controlify.ingame;

import dev.isxander.controlify.api.bind.InputBindingSupplier;
import dev.isxander.controlify.controller.ControllerEntity;
import net.minecraft.class_10185;
import net.minecraft.class_99013;

public class ControllerPlayerMovement extends class_99013 {
    private final ControllerEntity controller;
    private final InputBindingSupplier forward;
    private final InputBindingSupplier back;
    private final InputBindingSupplier left;
    private final InputBindingSupplier right;
    private final InputBindingSupplier jump;
    private final InputBindingSupplier sneak;
    private final InputBindingSupplier sprint;

    public ControllerPlayerMovement(ControllerEntity controller, InputBindingSupplier forward, InputBindingSupplier back,
                                    InputBindingSupplier left, InputBindingSupplier right, InputBindingSupplier jump,
                                    InputBindingSupplier sneak, InputBindingSupplier sprint) {
        this.controller = controller;
        this.forward = forward;
        this.back = back;
        this.left = left;
        this.right = right;
        this.jump = jump;
        this.sneak = sneak;
        this.sprint = sprint;
    }

    /** Reads the movement keys from the controller's bindings. */
    @Override
    public void tick() {
        // Each movement key is only whether its binding is held this tick; Controlify's own
        // movement input also uses how far the stick is pushed.
        field_54155 = new class_10185(held(forward), held(back), held(left), held(right), held(jump), held(sneak), held(sprint));
    }

    private boolean held(InputBindingSupplier binding) { return binding.on(controller).digitalNow(); }
}
