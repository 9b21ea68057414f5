// Stand-in for Controlify's binding builder, for running the mod without the game.
package dev.isxander.controlify.api.bind;

import dev.isxander.controlify.bindings.BindContext;
import dev.isxander.controlify.bindings.input.EmptyInput;
import dev.isxander.controlify.bindings.input.Input;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

public class InputBindingBuilder {
    private class_2960 id;
    private class_2561 name;
    private class_2561 category;
    private Input defaultInput = new EmptyInput();
    private final Set<BindContext> contexts = new LinkedHashSet<>();

    public InputBindingBuilder id(String namespace, String path) {
        this.id = class_2960.method_60655(namespace, path);
        return this;
    }

    public InputBindingBuilder id(class_2960 id) {
        this.id = id;
        return this;
    }

    public InputBindingBuilder name(class_2561 name) {
        this.name = name;
        return this;
    }

    public InputBindingBuilder category(class_2561 category) {
        this.category = category;
        return this;
    }

    public InputBindingBuilder defaultInput(Input input) {
        this.defaultInput = input;
        return this;
    }

    public InputBindingBuilder allowedContexts(BindContext... contexts) {
        this.contexts.addAll(Set.of(contexts));
        return this;
    }

    InputBindingSupplier build() {
        if (id == null) throw new IllegalStateException("A binding needs an id");
        return new InputBindingSupplier(id, name != null ? name : class_2561.method_43470(id.toString()),
            category != null ? category : class_2561.method_43473(), defaultInput, Set.copyOf(contexts));
    }
}
