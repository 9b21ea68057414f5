// Stand-in for Controlify's virtual-mouse snap point (a GUI position the cursor snaps to within a range), for
// running the mod without the game.
package dev.isxander.controlify.api.vmousesnapping;

public record SnapPoint(int x, int y, int range) {}
