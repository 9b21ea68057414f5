// Stand-in for Controlify's controller state (buttons held and axis values at one moment), for running the mod
// without the game. The host sets what the controller reports.
package dev.isxander.controlify.controller.input;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_2960;

public class ControllerStateView {
    private final Set<class_2960> buttons = new HashSet<>();
    private final Map<class_2960, Float> axes = new HashMap<>();

    public boolean isButtonDown(class_2960 button) { return buttons.contains(button); }

    public float getAxisState(class_2960 axis) { return axes.getOrDefault(axis, 0f); }

    public void setButton(class_2960 button, boolean down) {
        if (down) buttons.add(button);
        else buttons.remove(button);
    }

    public void setAxis(class_2960 axis, float value) { axes.put(axis, value); }

    public ControllerStateView copy() {
        ControllerStateView out = new ControllerStateView();
        out.buttons.addAll(buttons);
        out.axes.putAll(axes);
        return out;
    }
}
