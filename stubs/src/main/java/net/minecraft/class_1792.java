// Stand-in for Minecraft's item type (intermediary class_1792), for running the mod without the game: an id,
// whether it is enchanted-looking and how much damage it can take.
package net.minecraft;

public class class_1792 {
    private final class_2960 id;
    private final int maxDamage;
    private final boolean foil;

    public class_1792(class_2960 id) { this(id, 0, false); }

    public class_1792(class_2960 id, int maxDamage, boolean foil) {
        this.id = id;
        this.maxDamage = maxDamage;
        this.foil = foil;
    }

    /** The item's registry id. */
    public class_2960 method_63680() { return id; }

    public int getMaxDamage() { return maxDamage; }

    public boolean isFoil() { return foil; }

    @Override
    public String toString() { return id.toString(); }
}
