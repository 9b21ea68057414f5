// Stand-in for Controlify's binding registry, for running the mod without the game: bindings can be registered
// until Controlify has started (then the registry is locked).
package dev.isxander.controlify.api.bind;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.class_2960;

public final class ControlifyBindApi {
    private static final ControlifyBindApi INSTANCE = new ControlifyBindApi();

    private final Map<class_2960, InputBindingSupplier> bindings = new LinkedHashMap<>();
    private boolean locked;

    private ControlifyBindApi() {}

    public static ControlifyBindApi get() { return INSTANCE; }

    /** Registers the binding [builder] describes; throws IllegalStateException once the registry is locked. */
    public synchronized InputBindingSupplier registerBinding(UnaryOperator<InputBindingBuilder> builder) {
        if (locked) throw new IllegalStateException("Bindings are locked; register them before Controlify has started");
        InputBindingSupplier supplier = builder.apply(new InputBindingBuilder()).build();
        if (bindings.containsKey(supplier.bindId())) {
            throw new IllegalArgumentException("Binding " + supplier.bindId() + " is already registered");
        }
        bindings.put(supplier.bindId(), supplier);
        return supplier;
    }

    public synchronized void lock() { locked = true; }

    public synchronized List<InputBindingSupplier> registered() { return List.copyOf(bindings.values()); }
}
