// Stand-in for Controlify's controller input component (the state now and at the previous tick), for running the
// mod without the game.
package dev.isxander.controlify.controller.input;

public class InputComponent {
    private ControllerStateView now = new ControllerStateView();
    private ControllerStateView then = new ControllerStateView();
    private int navigations;

    /** The state this tick; the host changes it before the tick. */
    public ControllerStateView stateNow() { return now; }

    /** The state the tick before. */
    public ControllerStateView stateThen() { return then; }

    /** Starts a tick: the current state becomes the previous one. */
    public void tick() {
        then = now;
        now = now.copy();
    }

    /** A GUI navigation happened: a held press is not taken as a new one. */
    public void notifyGuiPressOutputsOfNavigate() { navigations++; }

    public int navigations() { return navigations; }
}
