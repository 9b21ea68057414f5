// The stand-in Controlify itself (see ControlifyApi), for running the mod without the game: the host connects a
// controller, runs the entrypoints and ticks the controller.
package dev.isxander.controlify.api;

import dev.isxander.controlify.api.bind.ControlifyBindApi;
import dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint;
import dev.isxander.controlify.api.entrypoint.InitContext;
import dev.isxander.controlify.api.entrypoint.PreInitContext;
import dev.isxander.controlify.api.event.ControlifyEvents;
import dev.isxander.controlify.controller.ControllerEntity;
import dev.isxander.controlify.screenop.ScreenProcessorProvider;
import java.util.List;
import java.util.Optional;
import net.minecraft.class_310;

public final class StandInControlify implements ControlifyApi {
    public static final StandInControlify INSTANCE = new StandInControlify();

    private ControllerEntity current;

    private StandInControlify() {}

    @Override
    public Optional<ControllerEntity> getCurrentController() { return Optional.ofNullable(current); }

    public void setCurrentController(ControllerEntity controller) { current = controller; }

    /** Runs the entrypoints as Controlify does: pre-init, init (then bindings are locked), controllers found. */
    public void start(List<ControlifyEntrypoint> entrypoints) {
        for (ControlifyEntrypoint e : entrypoints) e.onControlifyPreInit(new PreInitContext() {});
        for (ControlifyEntrypoint e : entrypoints) e.onControlifyInit(new InitContext() {});
        ControlifyBindApi.get().lock();
        for (ControlifyEntrypoint e : entrypoints) e.onControllersDiscovered(this);
    }

    /** One controller tick: the open screen is processed, listeners run, then the current controller's input advances. */
    public void tick() {
        ControllerEntity controller = current;
        if (controller == null) return;
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1755 != null) {
            ScreenProcessorProvider.provide(client.field_1755).onControllerUpdate(controller);
        }
        ControlifyEvents.ACTIVE_CONTROLLER_TICKED.invoke(new ControlifyEvents.ActiveControllerTicked(controller));
        controller.input().ifPresent(input -> input.tick());
    }
}
