// Stand-in for Controlify's controller (its input, settings and bindings), for running the mod without the game.
package dev.isxander.controlify.controller;

import dev.isxander.controlify.api.bind.InputBinding;
import dev.isxander.controlify.controller.input.InputComponent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.class_2960;

public class ControllerEntity {
    private final String name;
    private final InputComponent input;
    private final ControllerSettings settings = new ControllerSettings();
    private final Map<class_2960, InputBinding> bindings = new LinkedHashMap<>();

    /** A controller; [input] is null for one that reports no input (not a gamepad). */
    public ControllerEntity(String name, InputComponent input) {
        this.name = name;
        this.input = input;
    }

    public String name() { return name; }

    public Optional<InputComponent> input() { return Optional.ofNullable(input); }

    public ControllerSettings settings() { return settings; }

    /** The bindings this controller has, by id. */
    public Map<class_2960, InputBinding> bindings() { return bindings; }
}
