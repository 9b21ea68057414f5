// Stand-in for Controlify's binding supplier (a registered binding, looked up per controller), for running the
// mod without the game.
package dev.isxander.controlify.api.bind;

import dev.isxander.controlify.bindings.BindContext;
import dev.isxander.controlify.bindings.input.Input;
import dev.isxander.controlify.controller.ControllerEntity;
import java.util.Set;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

public class InputBindingSupplier {
    private final class_2960 id;
    private final class_2561 name;
    private final class_2561 category;
    private final Input defaultInput;
    private final Set<BindContext> contexts;

    public InputBindingSupplier(class_2960 id, class_2561 name, class_2561 category, Input defaultInput, Set<BindContext> contexts) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.defaultInput = defaultInput;
        this.contexts = contexts;
    }

    public class_2960 bindId() { return id; }

    public class_2561 name() { return name; }

    public class_2561 category() { return category; }

    public Input defaultInput() { return defaultInput; }

    /** The binding on [controller] (made with the default input on first use). */
    public InputBinding on(ControllerEntity controller) {
        return controller.bindings().computeIfAbsent(id, k -> new InputBinding(id, defaultInput, contexts, controller));
    }

    /** The binding on [controller], or null when it has no input to bind. */
    public InputBinding onOrNull(ControllerEntity controller) {
        return controller.input().isPresent() ? on(controller) : null;
    }

    /** The glyph shown for the binding's input in guides. */
    public class_2561 inputGlyph() { return class_2561.method_43470("[" + defaultInput + "]"); }
}
