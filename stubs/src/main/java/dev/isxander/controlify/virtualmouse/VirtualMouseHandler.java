// Stand-in for Controlify's virtual mouse (a cursor moved with the stick), for running the mod without the game.
package dev.isxander.controlify.virtualmouse;

public class VirtualMouseHandler {
    private boolean enabled;
    private double x;
    private double y;

    public boolean isVirtualMouseEnabled() { return enabled; }

    public void setVirtualMouseEnabled(boolean enabled) { this.enabled = enabled; }

    public double x() { return x; }

    public double y() { return y; }

    public void moveTo(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
