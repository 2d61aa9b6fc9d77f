/*
 * Server-side anvil menu where names are chat components: the input subcontainer is titled with a
 * ChatComponentText, and a rename compares against getName().getString() and sets a new
 * ChatComponentText. Input changes route through a(IInventory) to e(), which refreshes the output
 * and repairCharge; a(String) records the typed name and refreshes likewise. The output slot's
 * take handler charges levels or calls VehicleConfigurator, then clears both inputs. getBukkitView
 * wraps the container in CustomCraftInventoryAnvil so Bukkit sees itemName and repairCharge.
 */
package net.telvatec.vehicles.nms.v1_13_R1;

import net.telvatec.vehicles.CraftingManager;
import net.telvatec.vehicles.Tuple;
import net.telvatec.vehicles.VehicleConfigurator;
import net.minecraft.server.v1_13_R1.BlockAnvil;
import net.minecraft.server.v1_13_R1.BlockPosition;
import net.minecraft.server.v1_13_R1.ChatComponentText;
import net.minecraft.server.v1_13_R1.Container;
import net.minecraft.server.v1_13_R1.EntityHuman;
import net.minecraft.server.v1_13_R1.IInventory;
import net.minecraft.server.v1_13_R1.InventoryCraftResult;
import net.minecraft.server.v1_13_R1.InventorySubcontainer;
import net.minecraft.server.v1_13_R1.ItemStack;
import net.minecraft.server.v1_13_R1.PlayerInventory;
import net.minecraft.server.v1_13_R1.Slot;
import net.minecraft.server.v1_13_R1.World;

import org.apache.commons.lang3.StringUtils;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_13_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_13_R1.inventory.CraftInventoryView;
import org.bukkit.craftbukkit.v1_13_R1.inventory.CraftItemStack;

/*
 Anvil container as v1_12_R1's, with 1.13's chat components for names. A "fake" anvil hands its inputs and the entered
 name to the vehicle configurator; otherwise two inputs are looked up in the custom recipes, and one is renamed.
 */
public class CustomContainerAnvil extends Container {

    /**
     * Factory the anvil opens with. Each container it creates gets the stored world, position and
     * fake flag, and the Bukkit-side constructor converts world and location first.
     */
    public static class CustomTileEntityContainerAnvil extends BlockAnvil.TileEntityContainerAnvil {
        private final World world;
        private final BlockPosition pos;
        private final boolean fake;

        public CustomTileEntityContainerAnvil(org.bukkit.World world, Location loc, boolean fake) {
            this(((CraftWorld) world).getHandle(), new BlockPosition(loc.getX(), loc.getY(), loc.getZ()), fake);
        }

        public CustomTileEntityContainerAnvil(World world, BlockPosition pos, boolean fake) {
            super(world, pos);
            this.world = world;
            this.pos = pos;
            this.fake = fake;
        }

        @Override
        public Container createContainer(PlayerInventory inventory, EntityHuman human) {
            return new CustomContainerAnvil(inventory, world, pos, fake);
        }
    }

    private final IInventory outputInventory = new InventoryCraftResult();
    /**
     * Two input slots whose update hook calls a(this), so putting in or taking out an item
     * recomputes the output.
     */
    private final IInventory inputInventory = new InventorySubcontainer(new ChatComponentText("Repair"), 2) {
        @Override
        public void update() {
            super.update();
            CustomContainerAnvil.this.a(this);
        }
    };
    private final World world;
    private final BlockPosition pos;
    private final boolean fake;
    private final PlayerInventory player;
    private CraftInventoryView bukkitEntity;
    // level cost of the current result
    public int repairCharge;
    // name entered in the anvil
    public String itemName;

    public CustomContainerAnvil(PlayerInventory player, World world, BlockPosition pos, final boolean fake) {
        this.player = player;
        this.world = world;
        this.pos = pos;
        this.fake = fake;
        // Slots 0 and 1 are inputs and 2 is the output; the player's slots follow as 3 to 38.
        a(new Slot(inputInventory, 0, 27, 47));
        a(new Slot(inputInventory, 1, 76, 47));
        a(new Slot(outputInventory, 2, 134, 47) {
            @Override
            public boolean isAllowed(ItemStack itemstack) {
                return false;
            }

            @Override
            public boolean isAllowed(EntityHuman entityhuman) {
                // Fake: an item plus a non-blank name suffice, at no level cost. Real: a positive
                // charge, an item, and creative mode or enough levels; e.g. with a charge of 5,
                // level 5 passes and level 4 does not.
                if (fake)
                    return hasItem() && !StringUtils.isBlank(itemName);
                return (entityhuman.abilities.canInstantlyBuild || entityhuman.expLevel >= repairCharge) && repairCharge > 0 && hasItem();
            }

            @Override
            public ItemStack a(EntityHuman entityhuman, ItemStack itemstack) {
                // The configurator receives Bukkit copies of both inputs, taken before the slots
                // are emptied below. Otherwise survival players pay through levelDown with the
                // negated charge. Either way both inputs are consumed, the charge returns to 0,
                // and a fake anvil is closed.
                if (fake)
                    VehicleConfigurator.create(entityhuman.getBukkitEntity(), CraftItemStack.asBukkitCopy(inputInventory.getItem(0)),
                            CraftItemStack.asBukkitCopy(inputInventory.getItem(1)), itemName);
                else if (!entityhuman.abilities.canInstantlyBuild)
                    entityhuman.levelDown(-repairCharge);
                inputInventory.setItem(0, ItemStack.a);
                inputInventory.setItem(1, ItemStack.a);
                repairCharge = 0;
                if (fake)
                    entityhuman.closeInventory();
                return itemstack;
            }
        });
        // Rows map j + i*9 + 9 to indices 9 to 35; e.g. i=2, j=8 is index 35 at x 152, y 120.
        for (int i = 0; i < 3; ++i)
            for (int j = 0; j < 9; ++j)
                a(new Slot(player, j + i * 9 + 9, 8 + j * 18, 84 + i * 18));
        for (int i = 0; i < 9; ++i)
            a(new Slot(player, i, 8 + i * 18, 142));
    }

    @Override
    public void a(IInventory iinventory) {
        super.a(iinventory);
        // Recomputes only for input changes.
        if (iinventory == inputInventory)
            e();
    }

    // Recomputes the output item and its level cost
    public void e() {
        // Everything starts empty with charge 0, so an empty first slot clears the output. Fake:
        // the output is a copy of slot 0. Two inputs: CraftingManager's tuple supplies the item in
        // b and the Integer cost in a, and no recipe means no output.
        ItemStack first = inputInventory.getItem(0), second = inputInventory.getItem(1), result = ItemStack.a;
        repairCharge = 0;
        if (!first.isEmpty()) {
            if (fake) {
                result = first.cloneItemStack();
            } else if (!second.isEmpty()) {
                Tuple recipe = CraftingManager.get(CraftItemStack.asBukkitCopy(first), CraftItemStack.asBukkitCopy(second));
                if (recipe != null) {
                    result = CraftItemStack.asNMSCopy((org.bukkit.inventory.ItemStack) recipe.b);
                    repairCharge = (Integer) recipe.a;
                }
            } else if (StringUtils.isBlank(itemName) ? first.hasName() : !itemName.equals(first.getName().getString())) {
                result = first.cloneItemStack();
                if (StringUtils.isBlank(itemName))
                    result.s();
                else
                    result.a(new ChatComponentText(itemName));
                repairCharge = first.getRepairCost() + 1;
            }
        }
        outputInventory.setItem(0, result);
        b();
    }

    @Override
    public void b(EntityHuman entityhuman) {
        // Server side only: on close, each leftover input is taken out and dropped for the player.
        super.b(entityhuman);
        if (!world.isClientSide)
            for (int i = 0; i < inputInventory.getSize(); ++i) {
                ItemStack itemstack = inputInventory.splitWithoutUpdate(i);
                if (!itemstack.isEmpty())
                    entityhuman.drop(itemstack, false);
            }
    }

    @Override
    public boolean a(EntityHuman entityhuman) {
        // Accepts any BlockAnvil at pos, as well as fake anvils and disabled reach checks.
        return fake || !checkReachable || world.getType(pos).getBlock() instanceof BlockAnvil;
    }

    // Sets the name entered in the anvil
    public void a(String s) {
        // Recomputing right after storing keeps the output in step with the typed name.
        itemName = s;
        e();
    }

    @Override
    public CraftInventoryView getBukkitView() {
        // Lazily creates one view whose inventory is a CustomCraftInventoryAnvil backed by this
        // container.
        if (bukkitEntity == null)
            bukkitEntity = new CraftInventoryView(player.player.getBukkitEntity(), new CustomCraftInventoryAnvil(
                    new Location(world.getWorld(), pos.getX(), pos.getY(), pos.getZ()), inputInventory, outputInventory, this), this);
        return bukkitEntity;
    }
}
