// Stand-in for Controlify's built-in bindings (the ones the callers read), for running the mod without the game.
package dev.isxander.controlify.bindings;

import dev.isxander.controlify.api.bind.InputBindingSupplier;
import dev.isxander.controlify.bindings.input.AxisInput;
import dev.isxander.controlify.bindings.input.ButtonInput;
import dev.isxander.controlify.bindings.input.Input;
import dev.isxander.controlify.controller.input.GamepadInputs;
import java.util.Set;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

/**
 * These suppliers are built directly rather than through ControlifyBindApi.registerBinding, so
 * they never appear in its registered() list and skip its lock and duplicate-id checks, while real
 * Controlify registers its built-in bindings through that API.
 */
public final class ControlifyBindings {
    public static final InputBindingSupplier GUI_PRESS = gui("gui_press", new ButtonInput(GamepadInputs.SOUTH_BUTTON));
    public static final InputBindingSupplier GUI_BACK = gui("gui_back", new ButtonInput(GamepadInputs.EAST_BUTTON));
    public static final InputBindingSupplier GUI_NEXT_TAB = gui("gui_next_tab", new ButtonInput(GamepadInputs.RIGHT_SHOULDER_BUTTON));
    public static final InputBindingSupplier GUI_PREV_TAB = gui("gui_prev_tab", new ButtonInput(GamepadInputs.LEFT_SHOULDER_BUTTON));
    public static final InputBindingSupplier GUI_NAVI_UP = gui("gui_navi_up", new AxisInput(GamepadInputs.LEFT_STICK_UP));
    public static final InputBindingSupplier GUI_NAVI_DOWN = gui("gui_navi_down", new AxisInput(GamepadInputs.LEFT_STICK_DOWN));
    public static final InputBindingSupplier GUI_NAVI_LEFT = gui("gui_navi_left", new AxisInput(GamepadInputs.LEFT_STICK_LEFT));
    public static final InputBindingSupplier GUI_NAVI_RIGHT = gui("gui_navi_right", new AxisInput(GamepadInputs.LEFT_STICK_RIGHT));
    public static final InputBindingSupplier GUI_SECONDARY_NAVI_UP = gui("gui_secondary_navi_up", new AxisInput(GamepadInputs.RIGHT_STICK_UP));
    public static final InputBindingSupplier GUI_SECONDARY_NAVI_DOWN = gui("gui_secondary_navi_down", new AxisInput(GamepadInputs.RIGHT_STICK_DOWN));
    public static final InputBindingSupplier GUI_SECONDARY_NAVI_LEFT = gui("gui_secondary_navi_left", new AxisInput(GamepadInputs.RIGHT_STICK_LEFT));
    public static final InputBindingSupplier GUI_SECONDARY_NAVI_RIGHT = gui("gui_secondary_navi_right", new AxisInput(GamepadInputs.RIGHT_STICK_RIGHT));
    public static final InputBindingSupplier PAUSE = new InputBindingSupplier(id("pause"), name("pause"), category(),
        new ButtonInput(GamepadInputs.START_BUTTON), Set.of(BindContext.IN_GAME));

    private ControlifyBindings() {}

    private static InputBindingSupplier gui(String path, Input input) {
        return new InputBindingSupplier(id(path), name(path), category(), input, Set.of(BindContext.SCREEN));
    }

    private static class_2960 id(String path) { return class_2960.method_60655("controlify", path); }

    private static class_2561 name(String path) { return class_2561.method_43471("controlify.binding.controlify." + path); }

    private static class_2561 category() { return class_2561.method_43471("controlify.binding_category.gui"); }
}
