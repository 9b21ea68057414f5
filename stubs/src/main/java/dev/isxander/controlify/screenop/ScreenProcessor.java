// Stand-in for Controlify's screen processor (drives a screen from the controller each tick), for running the
// mod without the game. By default the back button closes the screen.
package dev.isxander.controlify.screenop;

import dev.isxander.controlify.bindings.ControlifyBindings;
import dev.isxander.controlify.controller.ControllerEntity;
import dev.isxander.controlify.virtualmouse.VirtualMouseHandler;
import java.util.Optional;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class ScreenProcessor<T extends class_437> {
    protected final T screen;
    protected final HoldRepeatHelper holdRepeatHelper = new HoldRepeatHelper(10, 3);
    private int clacks;

    public ScreenProcessor(T screen) { this.screen = screen; }

    /** One controller tick on the screen. */
    public void onControllerUpdate(ControllerEntity controller) {
        handleComponentNavigation(controller);
        handleButtons(controller);
        handleTabNavigation(controller);
    }

    protected void handleComponentNavigation(ControllerEntity controller) {}

    protected void handleButtons(ControllerEntity controller) {
        if (ControlifyBindings.GUI_BACK.on(controller).guiPressed().get() && screen.method_25422()) {
            screen.method_25419();
        }
    }

    protected void handleTabNavigation(ControllerEntity controller) {}

    /** Plays the UI click sound (without sound here: counted). */
    protected void playClackSound() { clacks++; }

    /** How many click sounds this processor played. */
    public int clacksPlayed() { return clacks; }

    /** Draws the screen's controller guides. */
    public void render(ControllerEntity controller, class_332 graphics, float tickDelta, Optional<VirtualMouseHandler> vmouse) {}
}
