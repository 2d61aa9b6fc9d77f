// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.ItemStack: item, count, damage and tag, saved as {id,Count,Damage,tag}.
package net.minecraft.server.v1_8_R2;

/**
 * An item, count, damage and optional tag, copied and saved as compounds; damage is clamped so it
 * never drops below zero.
 */
public class ItemStack {
    public int count;
    private int damage;
    private Item item;
    private NBTTagCompound tag;

    private ItemStack() {}

    public ItemStack(Item item) { this(item, 1, 0); }

    public ItemStack(Item item, int count, int damage) {
        this.item = item;
        this.count = count;
        this.damage = Math.max(0, damage);
    }

    public static ItemStack createStack(NBTTagCompound nbt) {
        ItemStack stack = new ItemStack();
        stack.c(nbt);
        return stack.item != null ? stack : null;
    }

    public NBTTagCompound save(NBTTagCompound nbt) {
        nbt.setString("id", item == null ? "minecraft:air" : item.getKey());
        nbt.setByte("Count", (byte) count);
        nbt.setShort("Damage", (short) damage);
        if (tag != null) nbt.set("tag", tag.clone());
        return nbt;
    }

    // load
    public void c(NBTTagCompound nbt) {
        // Only a string id is read here; Minecraft also reads an older numeric id saved as a
        // short.
        item = Item.d(nbt.getString("id"));
        count = nbt.getByte("Count");
        damage = Math.max(0, nbt.getShort("Damage"));
        tag = nbt.hasKeyOfType("tag", 10) ? (NBTTagCompound) nbt.getCompound("tag").clone() : null;
    }

    public ItemStack cloneItemStack() {
        ItemStack copy = new ItemStack(item, count, damage);
        if (tag != null) copy.tag = (NBTTagCompound) tag.clone();
        return copy;
    }

    public Item getItem() { return item; }

    public boolean hasTag() { return tag != null; }

    public NBTTagCompound getTag() { return tag; }

    public void setTag(NBTTagCompound tag) { this.tag = tag; }

    public int getRepairCost() { return tag != null && tag.hasKeyOfType("RepairCost", 3) ? tag.getInt("RepairCost") : 0; }

    public void setRepairCost(int cost) {
        if (tag == null) tag = new NBTTagCompound();
        tag.setInt("RepairCost", cost);
    }

    // damageable
    public boolean e() { return item.getMaxDurability() > 0 && (tag == null || !tag.getBoolean("Unbreakable")); }

    // damage
    public int h() { return damage; }

    // max damage
    public int j() { return item.getMaxDurability(); }

    public int getData() { return damage; }

    public void setData(int data) { damage = Math.max(0, data); }

    public boolean hasName() { return tag != null && tag.getCompound("display").hasKeyOfType("Name", 8); }

    public String getName() { return hasName() ? tag.getCompound("display").getString("Name") : item.a(this); }

    // sets the custom name
    public ItemStack c(String name) {
        if (tag == null) tag = new NBTTagCompound();
        if (!tag.hasKeyOfType("display", 10)) tag.set("display", new NBTTagCompound());
        tag.getCompound("display").setString("Name", name);
        return this;
    }

    // removes the custom name
    public void r() {
        if (!hasName()) return;
        NBTTagCompound display = tag.getCompound("display");
        display.remove("Name");
        if (display.isEmpty()) {
            tag.remove("display");
            if (tag.isEmpty()) tag = null;
        }
    }

    @Override
    public String toString() { return count + "x" + (item == null ? "air" : item.getKey()) + "@" + damage; }
}
