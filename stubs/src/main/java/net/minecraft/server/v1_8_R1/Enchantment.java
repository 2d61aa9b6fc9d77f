// Compile-only stand-in for net.minecraft.server.v1_8_R1.Enchantment (v1_8_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R1;

public class Enchantment {
    public static Enchantment getById(int id) { return null; }
    public boolean canEnchant(ItemStack stack) { return false; }
    public boolean a(Enchantment other) { return false; }
    public int getMaxLevel() { return 0; }
    public int getRandomWeight() { return 0; }
}
