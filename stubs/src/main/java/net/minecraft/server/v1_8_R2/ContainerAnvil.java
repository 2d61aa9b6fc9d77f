// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.ContainerAnvil: the vanilla anvil, renaming only (what the plugin leaves to it).
package net.minecraft.server.v1_8_R2;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftInventoryAnvil;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftInventoryView;
import org.bukkit.inventory.InventoryView;

public class ContainerAnvil extends Container {
    private final IInventory result = new InventoryCraftResult();
    private final IInventory repair = new InventorySubcontainer("Repair", true, 2) {
        @Override
        public void update() { e(); }
    };
    private final World world;
    private final BlockPosition position;
    private final EntityHuman human;
    private InventoryView view;
    private String itemName;
    public int a;

    public ContainerAnvil(PlayerInventory playerinventory, World world, BlockPosition position, EntityHuman human) {
        this.world = world;
        this.position = position;
        this.human = human;
        a(new Slot(repair, 0, 27, 47));
        a(new Slot(repair, 1, 76, 47));
        a(new Slot(result, 2, 134, 47) {
            public boolean isAllowed(ItemStack item) { return false; }

            public boolean isAllowed(EntityHuman h) { return hasItem() && a > 0 && (h.abilities.canInstantlyBuild || h.expLevel >= a); }

            // Taking the result never damages the anvil here, unlike the vanilla anvil, which can
            // wear down for players who are not in creative.
            public void a(EntityHuman h, ItemStack item) {
                if (!h.abilities.canInstantlyBuild) h.levelDown(-a);
                repair.setItem(0, null);
                a = 0;
            }
        });
        for (int i = 0; i < 27; i++) a(new Slot(playerinventory, i + 9, 8 + i % 9 * 18, 84 + i / 9 * 18));
        for (int i = 0; i < 9; i++) a(new Slot(playerinventory, i, 8 + i * 18, 142));
    }

    // the result: the left stack under the entered name, for its repair cost plus one level
    public void e() {
        ItemStack left = repair.getItem(0);
        a = 0;
        // A blank or null name gives no result here, while the vanilla anvil uses a blank name to
        // clear an existing custom name.
        if (left != null && itemName != null && !itemName.trim().isEmpty() && !itemName.equals(left.getName())) {
            ItemStack renamed = left.cloneItemStack().c(itemName);
            a = left.getRepairCost() + 1;
            result.setItem(0, renamed);
        } else {
            result.setItem(0, null);
        }
        b();
    }

    // the name the client entered
    public void a(String name) {
        itemName = name;
        e();
    }

    @Override
    public void b(EntityHuman h) {
        super.b(h);
        for (int i = 0; i < repair.getSize(); i++) {
            ItemStack item = repair.splitWithoutUpdate(i);
            if (item != null) h.drop(item, false);
        }
    }

    public boolean a(EntityHuman h) { return world.getType(position).getBlock() == Blocks.ANVIL; }

    public InventoryView getBukkitView() {
        if (view == null) view = new CraftInventoryView(human.getBukkitEntity(), new CraftInventoryAnvil(repair, result,
                new Location(world.getWorld(), position.getX(), position.getY(), position.getZ())), this);
        return view;
    }
}
