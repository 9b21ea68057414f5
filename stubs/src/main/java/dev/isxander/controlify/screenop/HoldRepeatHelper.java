// Stand-in for Controlify's hold-to-repeat timing of GUI navigation, for running the mod without the game: a held
// direction moves once, then again after [initialDelay] ticks, then every [repeatDelay] ticks.
package dev.isxander.controlify.screenop;

public class HoldRepeatHelper {
    private final int initialDelay;
    private final int repeatDelay;
    private int wait;
    private boolean repeating;

    public HoldRepeatHelper(int initialDelay, int repeatDelay) {
        this.initialDelay = initialDelay;
        this.repeatDelay = repeatDelay;
    }

    /** Counts a tick; true when a held direction may move again. */
    public boolean canNavigate() { return --wait <= 0; }

    public void reset() {
        wait = 0;
        repeating = false;
    }

    public void onNavigate() {
        wait = repeating ? repeatDelay : initialDelay;
        repeating = true;
    }
}
