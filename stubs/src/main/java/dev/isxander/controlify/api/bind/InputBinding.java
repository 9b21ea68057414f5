// Stand-in for Controlify's input binding of one controller (an input read as held, pressed or analogue), for
// running the mod without the game.
package dev.isxander.controlify.api.bind;

import dev.isxander.controlify.bindings.BindContext;
import dev.isxander.controlify.bindings.input.Input;
import dev.isxander.controlify.controller.ControllerEntity;
import dev.isxander.controlify.controller.input.InputComponent;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.class_2960;

public class InputBinding {
    private static final float DIGITAL_THRESHOLD = 0.5f;

    private final class_2960 id;
    private final Set<BindContext> contexts;
    private final ControllerEntity controller;
    private Input input;

    public InputBinding(class_2960 id, Input input, Set<BindContext> contexts, ControllerEntity controller) {
        this.id = id;
        this.input = input;
        this.contexts = contexts;
        this.controller = controller;
    }

    public class_2960 id() { return id; }

    public Set<BindContext> contexts() { return contexts; }

    public Input input() { return input; }

    /** Rebinds to [input]. */
    public void setInput(Input input) { this.input = input; }

    private float now() {
        InputComponent c = controller.input().orElse(null);
        return c == null ? 0f : input.state(c.stateNow());
    }

    private float then() {
        InputComponent c = controller.input().orElse(null);
        return c == null ? 0f : input.state(c.stateThen());
    }

    public float analogueNow() { return now(); }

    public boolean digitalNow() { return now() > DIGITAL_THRESHOLD; }

    public boolean digitalPrev() { return then() > DIGITAL_THRESHOLD; }

    public boolean justPressed() { return digitalNow() && !digitalPrev(); }

    public boolean justReleased() { return !digitalNow() && digitalPrev(); }

    /** Whether a GUI press happened this tick (a press, not a hold). */
    public Supplier<Boolean> guiPressed() { return this::justPressed; }
}
