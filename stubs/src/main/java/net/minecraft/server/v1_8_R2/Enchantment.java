// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.Enchantment: the vanilla 1.8 enchantments with id, weight, max level.
package net.minecraft.server.v1_8_R2;

import java.util.HashMap;
import java.util.Map;

public class Enchantment {
    // id weight maxLevel group (enchantments of one group other than 0 exclude each other)
    private static final int[][] TABLE = { { 0, 10, 4, 1 }, { 1, 5, 4, 1 }, { 2, 5, 4, 0 }, { 3, 2, 4, 1 }, { 4, 5, 4, 1 }, { 5, 2, 3, 0 },
            { 6, 2, 1, 0 }, { 7, 1, 3, 0 }, { 8, 2, 3, 0 }, { 16, 10, 5, 2 }, { 17, 5, 5, 2 }, { 18, 5, 5, 2 }, { 19, 5, 2, 0 },
            { 20, 2, 2, 0 }, { 21, 2, 3, 0 }, { 32, 10, 5, 0 }, { 33, 1, 1, 3 }, { 34, 5, 3, 0 }, { 35, 2, 3, 3 }, { 48, 10, 5, 0 },
            { 49, 2, 2, 0 }, { 50, 2, 1, 0 }, { 51, 1, 1, 0 }, { 61, 2, 3, 0 }, { 62, 2, 3, 0 } };
    private static final Map<Integer, Enchantment> BY_ID = new HashMap<>();
    public final int id;
    private final int weight, maxLevel, group;

    static {
        for (int[] row : TABLE) BY_ID.put(row[0], new Enchantment(row[0], row[1], row[2], row[3]));
    }

    private Enchantment(int id, int weight, int maxLevel, int group) {
        this.id = id;
        this.weight = weight;
        this.maxLevel = maxLevel;
        this.group = group;
    }

    public static Enchantment getById(int id) { return BY_ID.get(id); }

    public int getRandomWeight() { return weight; }

    public int getMaxLevel() { return maxLevel; }

    // compatible with the other
    public boolean a(Enchantment other) { return this != other && (group == 0 || group != other.group); }

    /**
     * Ignores which enchantment this is and defers to item.e(), unlike Minecraft, which checks the
     * item against the kind of item the enchantment is made for.
     */
    public boolean canEnchant(ItemStack item) { return item.e(); }
}
