// Stand-in for Minecraft's data component types (intermediary class_9334), for running the mod without the game.
package net.minecraft;

public final class class_9334 {
    /** Overrides whether an item stack shows the enchantment glint. */
    public static final class_99033<Boolean> field_49641 = new class_99033<>("enchantment_glint_override");
    /** Damage taken by an item stack. */
    public static final class_99033<Integer> DAMAGE = new class_99033<>("damage");

    private class_9334() {}
}
