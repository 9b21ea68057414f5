// Stand-in for Minecraft's mouse button event (GUI position and button), for running the mod without the game
// (intermediary class_11909).
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, class_11910 comp_4800) {
    /** The GLFW button. */
    public int method_74245() { return comp_4800.comp_4801(); }
}
