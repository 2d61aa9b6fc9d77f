// Compile-only stand-in for net.minecraft.server.v1_8_R1.EnchantmentManager (v1_8_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R1;

import java.util.Map;

public class EnchantmentManager {
    public static Map<Integer, Integer> a(ItemStack stack) { return null; }
    public static void a(Map<Integer, Integer> enchantments, ItemStack stack) {}
}
