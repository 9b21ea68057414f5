// Stand-in for a Controlify event (listeners run in the order registered), for running the mod without the game.
package dev.isxander.controlify.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ControlifyEvent<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public void register(Consumer<T> listener) { listeners.add(listener); }

    public void invoke(T event) {
        for (Consumer<T> listener : listeners) listener.accept(event);
    }
}
