/*
 * Runs an anvil screen for a player in one of two modes chosen by the fake flag. In fake mode the
 * output slot mirrors the first input, and taking it needs a non-blank typed name. Taking it also
 * hands both inputs and the name to VehicleConfigurator.create before clearing the inputs and
 * closing the screen. Otherwise e() computes the result and level cost from repairs, item merges,
 * enchantments and renaming, and mismatched pairs are looked up in CraftingManager. Each input
 * change calls back through update(), which reruns e(); the output slot then charges levels,
 * consumes inputs and may damage the anvil block.
 */
package net.telvatec.vehicles.nms.v1_8_R1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.telvatec.vehicles.CraftingManager;
import net.telvatec.vehicles.Tuple;
import net.telvatec.vehicles.VehicleConfigurator;
import net.minecraft.server.v1_8_R1.BlockAnvil;
import net.minecraft.server.v1_8_R1.BlockPosition;
import net.minecraft.server.v1_8_R1.Blocks;
import net.minecraft.server.v1_8_R1.Container;
import net.minecraft.server.v1_8_R1.Enchantment;
import net.minecraft.server.v1_8_R1.EnchantmentManager;
import net.minecraft.server.v1_8_R1.EntityHuman;
import net.minecraft.server.v1_8_R1.IBlockData;
import net.minecraft.server.v1_8_R1.ICrafting;
import net.minecraft.server.v1_8_R1.IInventory;
import net.minecraft.server.v1_8_R1.InventoryCraftResult;
import net.minecraft.server.v1_8_R1.InventorySubcontainer;
import net.minecraft.server.v1_8_R1.ItemStack;
import net.minecraft.server.v1_8_R1.Items;
import net.minecraft.server.v1_8_R1.PlayerInventory;
import net.minecraft.server.v1_8_R1.Slot;
import net.minecraft.server.v1_8_R1.TileEntityContainerAnvil;
import net.minecraft.server.v1_8_R1.World;

import org.apache.commons.lang3.StringUtils;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_8_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R1.entity.CraftHumanEntity;
import org.bukkit.craftbukkit.v1_8_R1.inventory.CraftInventoryAnvil;
import org.bukkit.craftbukkit.v1_8_R1.inventory.CraftInventoryView;
import org.bukkit.craftbukkit.v1_8_R1.inventory.CraftItemStack;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;

public class CustomContainerAnvil extends Container {
	
	/**
	 * Tile entity used to open this container at a world position; it passes the fake flag through
	 * to every container it creates.
	 */
	public static class CustomTileEntityContainerAnvil extends TileEntityContainerAnvil {
		private final World world;
		private final BlockPosition pos;
		private final boolean fake;
		
		public CustomTileEntityContainerAnvil(final org.bukkit.World world, final Location loc, final boolean fake) {
			// The Bukkit location's coordinates are handed to BlockPosition to build the block
			// position.
			this(((CraftWorld) world).getHandle(), new BlockPosition(loc.getX(), loc.getY(), loc.getZ()), fake);
		}
		public CustomTileEntityContainerAnvil(final World world, final BlockPosition pos, final boolean fake) {
			super(world, pos);
			this.world = world;
			this.pos = pos;
			this.fake = fake;
		}
		
		@Override
		public Container createContainer(final PlayerInventory inventory, final EntityHuman human) {
			return new CustomContainerAnvil(inventory, this.world, this.pos, human, this.fake);
		}
		
	}
	
	/**
	 * Output slot at container index 2; it holds a computed result that can only be taken, never
	 * placed.
	 */
	private static class SlotAnvilResult extends Slot {
		
		private final World world;
		private final BlockPosition pos;
		private final CustomContainerAnvil container;
		
		public SlotAnvilResult(final CustomContainerAnvil container, final IInventory inventory, final int index, final int x, final int y, final World world, final BlockPosition pos) {
			super(inventory, index, x, y);
			this.world = world;
			this.pos = pos;
			this.container = container;
		}
		
		@Override
		public boolean isAllowed(final ItemStack itemstack) {
			return false;
		}
		
		@Override
		public boolean isAllowed(final EntityHuman entityhuman) {
			// In fake mode no levels are checked; a result and a non-blank name are enough.
			if (this.container.fake)
				return this.hasItem() && !StringUtils.isBlank(this.container.itemName);
			// Normally the human needs canInstantlyBuild or at least a levels, and a must be
			// positive, so a zero-cost result cannot be taken.
			return (entityhuman.abilities.canInstantlyBuild || entityhuman.expLevel >= this.container.a) && this.container.a > 0 && this.hasItem();
		}
		
		@Override
		public void a(final EntityHuman entityhuman, final ItemStack itemstack) {
			
			if (this.container.fake) {
				
				// Copies of both inputs are passed along with the typed name; they are made before
				// the slots are cleared below.
				VehicleConfigurator.create(entityhuman.getBukkitEntity(), CraftItemStack.asBukkitCopy(this.container.inputInventory.getItem(0)), CraftItemStack.asBukkitCopy(this.container.inputInventory.getItem(1)), this.container.itemName);
				
				CustomContainerAnvil.getInputInventory(this.container).setItem(0, null);
				CustomContainerAnvil.getInputInventory(this.container).setItem(1, null);
				entityhuman.closeInventory();
				
				// Returning here skips the level charge, the material handling and the anvil
				// damage roll.
				return;
			}
			
			if (!entityhuman.abilities.canInstantlyBuild) {
				entityhuman.levelDown(-this.container.a);
			}
			
			CustomContainerAnvil.getInputInventory(this.container).setItem(0, null);
			
			// When a material repair used units, that many are removed from the second slot, so 4
			// items with 3 used leave 1. A stack no larger than the amount used is cleared.
			if (CustomContainerAnvil.getMaterialsUsed(this.container) > 0) {
				
				final ItemStack itemstack1 = CustomContainerAnvil.getInputInventory(this.container).getItem(1);
				
				if (itemstack1 != null && itemstack1.count > CustomContainerAnvil.getMaterialsUsed(this.container)) {
					itemstack1.count -= CustomContainerAnvil.getMaterialsUsed(this.container);
					CustomContainerAnvil.getInputInventory(this.container).setItem(1, itemstack1);
				} else {
					CustomContainerAnvil.getInputInventory(this.container).setItem(1, null);
				}
				
			} else {
				// Any other combination consumes the whole second slot.
				CustomContainerAnvil.getInputInventory(this.container).setItem(1, null);
			}
			
			this.container.a = 0;
			
			final IBlockData iblockdata = this.world.getType(this.pos);
			
			// Unless the human has canInstantlyBuild or the world is static, a real anvil block
			// has a 12% chance to gain one damage step. Going past 2 replaces it with air;
			// otherwise the block is set to the raised damage value.
			if (!entityhuman.abilities.canInstantlyBuild && !this.world.isStatic && iblockdata.getBlock() == Blocks.ANVIL && entityhuman.bb().nextFloat() < 0.12F) {
				int i = (Integer) iblockdata.get(BlockAnvil.DAMAGE);
				
				if (++i > 2) {
					this.world.setAir(this.pos);
					this.world.triggerEffect(1020, this.pos, 0);
				} else {
					this.world.setTypeAndData(this.pos, iblockdata.set(BlockAnvil.DAMAGE, i), 2);
					this.world.triggerEffect(1021, this.pos, 0);
				}
			} else if (!this.world.isStatic) {
				this.world.triggerEffect(1021, this.pos, 0);
			}
			
		}
	}
	
	/**
	 * Two-slot input inventory that also keeps the viewer list, owner and stack limit that Bukkit
	 * asks for.
	 */
	private static class CustomContainerAnvilInventory extends InventorySubcontainer {
		
		final CustomContainerAnvil anvil;
		public List<HumanEntity> transaction;
		public Player player;
		private int maxStack;
		
		public ItemStack[] getContents() { return this.items; }
		public void onOpen(final CraftHumanEntity who) { this.transaction.add(who); }
		public void onClose(final CraftHumanEntity who) { this.transaction.remove(who); }
		public List<HumanEntity> getViewers() { return this.transaction; }
		public InventoryHolder getOwner() { return this.player; }
		public void setMaxStackSize(final int size) { this.maxStack = size; }
		
		{
			this.transaction = new ArrayList<HumanEntity>();
			this.maxStack = 64;
		}
		
		CustomContainerAnvilInventory(final CustomContainerAnvil anvil, final String s, final boolean flag, final int i) {
			super(s, flag, i);
			this.anvil = anvil;
		}
		
		@Override
		public void update() {
			super.update();
			// After the normal update, the container is notified, which reruns e(); this is how
			// every input change refreshes the output.
			this.anvil.a(this);
		}
		
		@Override
		public int getMaxStackSize() { return this.maxStack; }
		
	}
	
	private IInventory outputInventory;
	private IInventory inputInventory;
	private World world;
	private BlockPosition pos;
	private final boolean fake;
	/** Level cost of the current result. */
	public int a;
	/**
	 * Set by e() to the number of second-stack units consumed by a material repair, and reset to
	 * zero otherwise.
	 */
	private int materialsUsed;
	/**
	 * Name typed by the player; it is null until a(String) is first called, and
	 * StringUtils.isBlank treats that as blank.
	 */
	private String itemName;
	private final EntityHuman human;
	private CraftInventoryView bukkitEntity;
	private PlayerInventory player;
	
	{
		// Initializers run before the constructor body, so the inventories exist when the slots
		// are built around them.
		this.outputInventory = new InventoryCraftResult();
		this.inputInventory = new CustomContainerAnvilInventory(this, "Repair", true, 2);
		this.bukkitEntity = null;
	}
	
	public CustomContainerAnvil(final PlayerInventory inventory, final World world, final BlockPosition pos, final EntityHuman human) {
		this(inventory, world, pos, human, false);
	}
	
	public CustomContainerAnvil(final PlayerInventory player, final World world, final BlockPosition pos, final EntityHuman human, final boolean fake) {
		this.player = player;
		this.pos = pos;
		this.world = world;
		this.fake = fake;
		this.human = human;
		
		// Container slots 0 and 1 are the inputs and slot 2 is the output; the transfer code in
		// b(human, i) relies on these indices.
		this.a(new Slot(this.inputInventory, 0, 27, 47));
		this.a(new Slot(this.inputInventory, 1, 76, 47));
		this.a(new SlotAnvilResult(this, this.outputInventory, 2, 134, 47, world, pos));
		
		int i;
		
		// Container slots 3 to 29 map to player indices 9 to 35 in three rows of nine; for
		// example, i = 1 and j = 0 give index 18, drawn at 8, 102.
		for (i = 0; i < 3; ++i)
			for (int j = 0; j < 9; ++j)
				this.a(new Slot(player, j + i * 9 + 9, 8 + j * 18, 84 + i * 18));
		// Container slots 30 to 38 map to player indices 0 to 8 along the bottom row.
		for (i = 0; i < 9; ++i)
			this.a(new Slot(player, i, 8 + i * 18, 142));
		
	}
	
	@Override
	public void a(final IInventory inventory) {
		super.a(inventory);
		// Output inventory changes do not trigger a recompute.
		if (inventory == this.inputInventory)
			this.e();
	}
	
	/**
	 * Recomputes the output slot and level cost from the input slots.
	 */
	public void e() {
		final ItemStack itemstack = this.inputInventory.getItem(0);
		// a starts at 1. i gathers the work cost, j the inputs' stored repair costs and k the
		// rename cost.
		this.a = 1;
		int i = 0;
		int j = 0;
		int k = 0;
		
		if (itemstack == null) {
			this.outputInventory.setItem(0, null);
			this.a = 0;
		} else {
			ItemStack itemstack1 = itemstack.cloneItemStack();
			final ItemStack itemstack2 = this.inputInventory.getItem(1);
			
			// Fake mode shows an unchanged copy of the first item at no cost, whatever sits in the
			// second slot.
			if (this.fake) {
				
				this.outputInventory.setItem(0, itemstack1);
				
				this.a = 0;
				
				this.b();
				
				return;
			}
			
			final Map<Integer, Integer> map = EnchantmentManager.a(itemstack1);
			j += itemstack.getRepairCost() + (itemstack2 == null ? 0 : itemstack2.getRepairCost());
			this.materialsUsed = 0;
			
			if (itemstack2 != null) {
				// flag is true for an enchanted book second input whose Items.ENCHANTED_BOOK.h
				// list has at least one entry.
				boolean flag = itemstack2.getItem() == Items.ENCHANTED_BOOK && Items.ENCHANTED_BOOK.h(itemstack2).size() > 0;
				int l;
				int i1;
				
				// Material repair applies when e() is true for the copy and its item's a(...)
				// accepts the pair. l is the smaller of h() and a quarter of j(); with j() at 250,
				// one unit's step is at most 62.
				if (itemstack1.e() && itemstack1.getItem().a(itemstack, itemstack2)) {
					l = Math.min(itemstack1.h(), itemstack1.j() / 4);
					// A step of zero clears the output at no cost, and materialsUsed stays zero.
					if (l <= 0) {
						this.outputInventory.setItem(0, null);
						this.a = 0;
						return;
					}
					
					// Each unit sets the data to h() minus l and adds 1 to i. The loop stops when
					// the step reaches zero or the second stack runs out, and the count used
					// becomes materialsUsed.
					for (i1 = 0; l > 0 && i1 < itemstack2.count; ++i1) {
						final int j1 = itemstack1.h() - l;
						itemstack1.setData(j1);
						++i;
						l = Math.min(itemstack1.h(), itemstack1.j() / 4);
					}
					
					this.materialsUsed = i1;
				} else {
					// Pairs that are neither an enchanted book merge nor two of the same item with
					// e() true go to CraftingManager. The tuple's a becomes the cost and its b the
					// result; with no recipe the output is empty at cost 0.
					if (!flag && (itemstack1.getItem() != itemstack2.getItem() || !itemstack1.e())) {
						
						final Tuple recipe = CraftingManager.get(CraftItemStack.asBukkitCopy(itemstack1), CraftItemStack.asBukkitCopy(itemstack2));
						
						ItemStack result = null;
						
						if (recipe != null)
							result = CraftItemStack.asNMSCopy((org.bukkit.inventory.ItemStack) recipe.b);
						
						this.outputInventory.setItem(0, result);
						this.a = 0;
						
						if (recipe != null) {
							this.a = (Integer) recipe.a;
							this.b();
						}
						
						return;
					}
					
					// Merging adds both inputs' j() minus h() and 12% of j(). For example, j() 100
					// with 40 and 30 gives 82 and a data value of 18, which costs 2 if it is below
					// the current data.
					if (itemstack1.e() && !flag) {
						l = itemstack.j() - itemstack.h();
						i1 = itemstack2.j() - itemstack2.h();
						int k1 = i1 + itemstack1.j() * 12 / 100;
						int l1 = l + k1;
						int i2 = itemstack1.j() - l1;
						
						if (i2 < 0)
							i2 = 0;
						
						if (i2 < itemstack1.getData()) {
							itemstack1.setData(i2);
							i += 2;
						}
					}
					
					final Map<Integer, Integer> map1 = EnchantmentManager.a(itemstack2);
					Iterator<Integer> iterator = map1.keySet().iterator();
					
					while (iterator.hasNext()) {
						final int j2 = iterator.next();
						final Enchantment enchantment = Enchantment.getById(j2);
						
						if (enchantment != null) {
							final int k2 = map.containsKey(j2) ? map.get(j2) : 0;
							int l2 = map1.get(j2);
							int i3;
							
							// Equal levels merge one higher; otherwise the higher level is kept,
							// so 2 and 2 give 3 while 2 and 4 give 4.
							if (k2 == l2)
								i3 = ++l2;
							else
								i3 = Math.max(l2, k2);
							
							l2 = i3;
							boolean flag1 = enchantment.canEnchant(itemstack);
							
							// canInstantlyBuild, or an enchanted book as first input, accepts any
							// enchantment, but the conflict check below can still reject it.
							if (this.human.abilities.canInstantlyBuild || itemstack.getItem() == Items.ENCHANTED_BOOK)
								flag1 = true;
							
							final Iterator<Integer> iterator1 = map.keySet().iterator();
							
							while (iterator1.hasNext()) {
								final int j3 = iterator1.next();
								
								// Each enchantment already on the first item for which a(...)
								// returns false blocks the new one and adds 1 to i.
								if (j3 != j2 && !enchantment.a(Enchantment.getById(j3))) {
									flag1 = false;
									++i;
								}
							}
							
							if (flag1) {
								if (l2 > enchantment.getMaxLevel())
									l2 = enchantment.getMaxLevel();
								
								map.put(j2, l2);
								int k3 = 0;
								
								// Cost per level comes from the random weight: 1, 2, 5 and 10 give
								// 8, 4, 2 and 1, and any other weight gives 0. A book source
								// halves it, with a minimum of 1, so weight 2 at level 3 adds 12,
								// or 6 from a book.
								switch (enchantment.getRandomWeight()) {
									case 1:
										k3 = 8;
									break;
									case 2:
										k3 = 4;
									break;
									case 5:
										k3 = 2;
									break;
									case 10:
										k3 = 1;
									break;
								}
								
								if (flag)
									k3 = Math.max(1, k3 / 2);
								
								i += k3 * l2;
							}
						}
					}
				}
			}
			
			// A blank name on an item that already has a name costs 1 and calls r() on the result;
			// a different non-blank name costs 1 and is passed to c(...).
			if (StringUtils.isBlank(this.itemName)) {
				if (itemstack.hasName()) {
					k = 1;
					i += k;
					itemstack1.r();
				}
			} else if (!this.itemName.equals(itemstack.getName())) {
				k = 1;
				i += k;
				itemstack1.c(this.itemName);
			}
			
			// The cost is the stored repair costs plus i; when i is zero nothing changed, so no
			// result is shown even if a is positive.
			this.a = j + i;
			if (i <= 0)
				itemstack1 = null;
			
			// A rename-only change is capped at 39 so the 40 limit below never blocks it.
			if (k == i && k > 0 && this.a >= 40)
				this.a = 39;
			
			// Costs of 40 or more leave the output empty for anyone without canInstantlyBuild.
			if (this.a >= 40 && !this.human.abilities.canInstantlyBuild)
				itemstack1 = null;
			
			if (itemstack1 != null) {
				int l3 = itemstack1.getRepairCost();
				
				if (itemstack2 != null && l3 < itemstack2.getRepairCost())
					l3 = itemstack2.getRepairCost();
				
				// The stored repair cost becomes twice the larger of both inputs' costs plus one,
				// so 3 becomes 7 and raises j the next time the item is used.
				l3 = l3 * 2 + 1;
				itemstack1.setRepairCost(l3);
				EnchantmentManager.a(map, itemstack1);
			}
			
			this.outputInventory.setItem(0, itemstack1);
			this.b();
		}
	}
	
	@Override
	public void addSlotListener(final ICrafting icrafting) {
		super.addSlotListener(icrafting);
		// A newly added listener is sent the current cost as container property 0.
		icrafting.setContainerData(this, 0, this.a);
	}
	
	@Override
	public void b(final EntityHuman entityhuman) {
		super.b(entityhuman);
		// Items left in the inputs are dropped at the human unless the world is static; after a
		// fake-mode take, both inputs are already empty.
		if (!this.world.isStatic)
			for (int i = 0; i < this.inputInventory.getSize(); ++i) {
				final ItemStack itemstack = this.inputInventory.splitWithoutUpdate(i);
				if (itemstack != null)
					entityhuman.drop(itemstack, false);
			}
	}
	
	@Override
	public boolean a(final EntityHuman entityhuman) {
		// Fake containers always stay valid; otherwise the check passes when checkReachable is off
		// or the block at pos is still an anvil.
		return this.fake
				|| !this.checkReachable
				|| this.world.getType(this.pos).getBlock() == Blocks.ANVIL;
	}
	
	@Override
	public ItemStack b(final EntityHuman entityhuman, final int i) {
		ItemStack itemstack = null;
		final Slot slot = this.c.get(i);
		
		if (slot != null && slot.hasItem()) {
			final ItemStack itemstack1 = slot.getItem();
			itemstack = itemstack1.cloneItemStack();
			// The output goes to player slots 3 to 38, player slots go to inputs 0 and 1, and
			// inputs go back to the player slots; a failed move returns null.
			if (i == 2) {
				if (!this.a(itemstack1, 3, 39, true))
					return null;
				
				slot.a(itemstack1, itemstack);
			} else if (i != 0 && i != 1) {
				if (i >= 3 && i < 39)
					if (!this.a(itemstack1, 0, 2, false))
						return null;
			} else if (!this.a(itemstack1, 3, 39, false))
				return null;
			
			if (itemstack1.count == 0)
				slot.set(null);
			else
				slot.f();
			
			// An unchanged count means nothing moved. Otherwise the slot's a(human, stack) runs,
			// which for the output slot charges the cost or, in fake mode, creates the vehicle.
			if (itemstack1.count == itemstack.count)
				return null;
			
			slot.a(entityhuman, itemstack1);
		}
		
		return itemstack;
	}
	
	/**
	 * Sets the name typed into the anvil and recomputes the result.
	 * @param s New item name
	 */
	public void a(final String s) {
		
		this.itemName = s;
		
		// The visible result is renamed at once, and then e() recomputes it with the new name and
		// cost.
		if (this.getSlot(2).hasItem()) {
			
			final ItemStack itemstack = this.getSlot(2).getItem();
			
			if (StringUtils.isBlank(s))
				itemstack.r();
			else
				itemstack.c(this.itemName);
			
		}
		
		this.e();
		
	}
	
	/**
	 * Accessor used by SlotAnvilResult to reach the input inventory from the static nested class.
	 */
	static IInventory getInputInventory(final CustomContainerAnvil container) {
		return container.inputInventory;
	}
	
	static int getMaterialsUsed(final CustomContainerAnvil container) {
		return container.materialsUsed;
	}
	
	@Override
	public CraftInventoryView getBukkitView() {
		// The view is built once and reused; it wraps both inventories and belongs to the Bukkit
		// entity of the player inventory's owner.
		if (this.bukkitEntity != null)
			return this.bukkitEntity;
		
		final CraftInventoryAnvil inventory = new CraftInventoryAnvil(this.inputInventory, this.outputInventory);
		this.bukkitEntity = new CraftInventoryView(this.player.player.getBukkitEntity(), inventory, this);
		return this.bukkitEntity;
	}
	
}
