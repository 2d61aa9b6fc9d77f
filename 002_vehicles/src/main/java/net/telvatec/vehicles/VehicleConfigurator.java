/*
 * Runs a chat-driven editor that builds and changes a vehicle or part YAML file for one player at
 * a time, keeping all session state in player metadata under keys prefixed with cmconfig. A
 * session starts in create, which puts a fresh file and its in-memory configuration into metadata
 * and hands over to startEditing. From then on every chat line the player sends is cancelled and
 * read by onChat according to the current menu level, while onTab offers the matching choices. A
 * level either moves deeper, recording a config path and an optional suggestion list, or writes a
 * parsed value and returns to level 1 through restartEditing. Cancel or done, wherever the level
 * does not consume the input, calls stopEditing, which saves the file and clears every session
 * key.
 */
package net.telvatec.vehicles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChatTabCompleteEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * Holds no per-player fields of its own. The two event handlers and their helpers keep everything
 * in player metadata, so one listener instance serves every player.
 */
public class VehicleConfigurator implements Listener {
	/**
	 * Acts only when the player already carries a cmconfig.action value and does nothing
	 * otherwise. The player is marked with CustomAnvilFlag before the anvil inventory is passed to
	 * Main.nms.openAnvil.
	 */
	public static void showGUI(Player player) {
		if (player.hasMetadata("cmconfig.action")) {
			player.setMetadata("CustomAnvilFlag", new FixedMetadataValue(Main.instance, true));
			Main.nms.openAnvil(player, Bukkit.createInventory(null, InventoryType.ANVIL, "Craftmoto Configurator"));
		}
	}

	/**
	 * Starts a session for a new file named after name. cmconfig.action must already be set. The
	 * value 1 selects a vehicle file. Any other value selects a part file whose EnumCarPart
	 * ordinal is the action minus two, so action 2 maps to ordinal 0 and action 5 to ordinal 3. An
	 * existing file stops the call with a red message and leaves the metadata untouched. When
	 * upgradeItem is null, the display item doubles as the upgrade item.
	 */
	public static void create(HumanEntity player, ItemStack displayItem, ItemStack upgradeItem, String name) {
		if (upgradeItem == null) {
			upgradeItem = displayItem;
		}

		int type = player.getMetadata("cmconfig.action").get(0).asInt();

		File file;
		switch (type) {
			case 1:
				file = VehicleManager.getFileOf(name);
				break;
			default:
				file = AddonManager.getFileOf(EnumCarPart.fromOrdinal(type - 2), name);
		}

		// Checked before createNewFile, so an existing definition is reported instead of being
		// reused or overwritten.
		if (file.exists()) {
			player.sendMessage(ChatColor.RED + "The file '" + name + "' already exists!");
			return;
		}

		try {
			file.createNewFile();

		} catch (IOException e) {

		}

		// Loads the empty file just created, giving an empty configuration that is filled in
		// memory and only written when stopEditing saves it.
		FileConfiguration config = YamlConfiguration.loadConfiguration(file);

		config.set("name", name);
		// Vehicles keep their display item directly under display. Parts put it under
		// display.default, which level 2 later counts alongside any added displayables.
		config.set("display" + (type == 1 ? "" : ".default"), displayItem);

		// Only part files get an upgrade item.
		if (type != 1) {
			config.set("upgrade.item", upgradeItem);
		}

		// The file and the configuration travel with the player as metadata. Every later handler
		// reads cmconfig.vehicle, and stopEditing saves it to cmconfig.file.
		player.setMetadata("cmconfig.file", new FixedMetadataValue(Main.instance, file));
		player.setMetadata("cmconfig.vehicle", new FixedMetadataValue(Main.instance, config));

		startEditing(player);
	}

	/**
	 * Moves the player to the top menu, level 1, and collapses the action to 1 for vehicles or 0
	 * for parts, which is the only distinction level 1 makes. The same value is copied into
	 * cmconfig.backup so restartEditing can put it back after each edit. cmconfig.action must
	 * exist when this runs, because get(0) on an empty metadata list throws.
	 */
	public static void startEditing(HumanEntity player) {
		player.sendMessage(ChatColor.YELLOW + "What would you like to edit? Press TAB to see what you can modify.");
		player.setMetadata("cmconfig.level", new FixedMetadataValue(Main.instance, 1));
		boolean isVehicle = player.getMetadata("cmconfig.action").get(0).asInt() == 1;
		player.removeMetadata("cmconfig.action", Main.instance);
		player.setMetadata("cmconfig.action", new FixedMetadataValue(Main.instance, isVehicle ? 1 : 0));
		player.setMetadata("cmconfig.backup", new FixedMetadataValue(Main.instance, isVehicle ? 1 : 0));
	}

	/**
	 * Only players with cmconfig.level are handled, and their chat is cancelled so the line is not
	 * broadcast. Each level either consumes the input and returns, or breaks out of the switch to
	 * the shared tail. There, cancel or done end the session and anything else is reported as
	 * invalid. A level with no case, such as 7, goes straight to that tail.
	 */
	@EventHandler
	private void onChat(AsyncPlayerChatEvent e) {
		if (e.getPlayer().hasMetadata("cmconfig.level")) {
			e.setCancelled(true);

			// This is the same configuration instance that stopEditing saves, so every set call
			// below edits the pending file directly.
			FileConfiguration config = (FileConfiguration)e.getPlayer().getMetadata("cmconfig.vehicle").get(0).value();
			int action = 0;
			String path = "";

			// Missing action or path metadata leaves the defaults 0 and an empty path. Path is
			// absent at level 1 because restartEditing and stopEditing remove it.
			try {
				action = e.getPlayer().getMetadata("cmconfig.action").get(0).asInt();

			} catch (Exception ex) {

			}

			try {
				path = e.getPlayer().getMetadata("cmconfig.path").get(0).asString();

			} catch (Exception ex) {

			}

			// Level numbers are plain identifiers. They must agree with the case labels in onTab
			// and with the levelTo targets given to option.
			switch (e.getPlayer().getMetadata("cmconfig.level").get(0).asInt()) {
				// Reached from the vehicle menu's parts entry. Spaces become underscores before
				// lookup, so Left Arm is looked up as left_arm. A matched slot sends the player to
				// free-text level 16 with the path stock.<configEntry> and that slot's parts as
				// suggestions. An unknown slot falls to the tail.
				case 0:
					EnumCarPart slot = EnumCarPart.fromDir(e.getMessage().toLowerCase().replaceAll(" ", "_"));

					if (slot != null) {
						meta(e.getPlayer(), "path", "stock." + slot.configEntry());
						meta(e.getPlayer(), "extra", AddonManager.getAllOfType(slot));
						level(e.getPlayer(), 16, "Please enter the part name.");
						return;
					}

					break;
				case 1:
					// Action 1 is a vehicle session, which only offers the buy cost and the stock
					// parts. Any other action is a part session with the full menu.
					switch (action) {
						case 1:
							if (actionable(e.getPlayer(),
									e.getMessage(),
									option("cost", 9, "Please enter the new cost.", "path", "buy_cost"),
									option("parts", 0, "Which part do you want to edit?"))) {
								return;
							}

							break;
						default:
							// Key item and player inventories both lead to level 24. Player
							// inventories carries no path, and level 24 reads that empty path as
							// the signal to store the whole inventory.
							if (actionable(e.getPlayer(),
									e.getMessage(),
									option("display", 2),
									option("costs", 8, "what cost do you want to change?"),
									option("garage", 10),
									option("despawning", 13),
									option("docking", 17),
									option("seats", 22),
									option("effects", 31),
									option("fuelling", 37),
									option("health", 41),
									option("key item", 24, "Please place the desired item in your main hand. Continue when ready.", "path", "key"),
									option("movement", 43),
									option("player inventories", 24, "Please make your inventory the desired player inventory. Continue when ready."))) {
								return;
							}

							break;
					}

					break;
				case 2:
					// Collects the existing display keys, including default for parts. The set
					// serves both to number a new displayable and to recognise a typed key.
					Set<String> displayables = new HashSet<>();

					if (config.isConfigurationSection("display")) {
						displayables.addAll(config.getConfigurationSection("display").getKeys(false));
					}

					// With only default present the set has size 1, so New Displayable points at
					// display.display1. Once a value is set under it, the next one becomes
					// display.display2. Override slot and glue to seat pass their suggestion lists
					// as extra for level 16.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("new displayable", 3, "path", "display.display" + displayables.size()),
							option("override slot", 16, new String[]{"path", "extra"}, new Object[]{"placement_override",
									Arrays.asList("helmet", "chestplate", "left_arm", "right_arm", "leggings", "boots")}),
							option("glue to seat", 16, "What seat do you want to glue to?", new String[]{"path", "extra"}, new Object[]{"glue_to", getSeats(config)}),
							option("display angle", 18, "path", "angle"),
							option("player tracking", 19),
							option("inspection", 4, "path", "inspect"),
							option("feedback messages", 20),
							option("show health", 12, "path", "appearance.show_health"),
							option("shrink", 12, "path", "appearance.small"))) {
						return;

					} else {
						// Only reached when no fixed option matched. A display key whose name
						// equals an option label, ignoring case, is therefore shadowed by that
						// option.
						for (String displayable : displayables) {
							if (e.getMessage().equalsIgnoreCase(displayable)) {
								meta(e.getPlayer(), "path", "display." + displayable);
								level(e.getPlayer(), 3, "What would you like to edit?");
								return;
							}
						}
					}

					break;
				case 3:
					// Path is the chosen displayable, for example display.display1, so these
					// options write nested keys such as display.display1.speed. Locked seats,
					// unlocked seats and speed lead to the list editor at level 4.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("locked seats", 4, "What do you want to do?", "path", path + ".locked"),
							option("unlocked seats", 4, "What do you want to do?", "path", path + ".unlocked"),
							option("speed", 4, "What do you want to do?", "path", path + ".speed"),
							option("data value", 6, "Enter a data value. Press TAB to see the current value.", "path", path + ".data"),
							option("item", 24, "Please place the desired item in your main hand. Continue when ready.", "path", path + ".item"))) {
						return;
					}

					break;
				case 4:
					// Remove lists the current entries at level 5, and add appends the next chat
					// line at level 53. Both keep the path chosen at level 3.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("remove", 5, "What entry do you want to remove?"),
							option("add", 53, "Please enter a line to add to the end of the list."))) {
						return;
					}

					break;
				// Text match wins over position. With the list [a, b], input b removes b, input 1
				// also removes b by position, and input 2 or x falls to the tail. If an entry is
				// itself the text 1, that entry is removed instead of position 1.
				case 5:
					int index = -1;

					try {
						index = Integer.parseInt(e.getMessage());

					} catch (NumberFormatException ex) {

					}

					// Copied into a new ArrayList so the removal works on a mutable copy, which is
					// then written back with set.
					List<Object> listToReturn = new ArrayList<>(config.getList(path, new ArrayList<>()));

					if (listToReturn.contains(e.getMessage())) {
						// Removes only the first entry equal to the text.
						listToReturn.remove(e.getMessage());

					} else if (index >= 0 && index < listToReturn.size()) {
						// Index is a primitive int, so this overload removes by position, while
						// the call above passes a String and removes by value.
						listToReturn.remove(index);

					} else {
						break;
					}

					config.set(path, listToReturn);
					restartEditing(e.getPlayer());
					return;
				case 6:
					// Whole numbers only. Input such as 2.5 or text fails the parse and falls to
					// the tail with the level and path unchanged, so the player can retry.
					try {
						config.set(path, Integer.parseInt(e.getMessage()));
						restartEditing(e.getPlayer());
						return;

					} catch (NumberFormatException ex) {

					}

					break;
				case 8:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("buy cost", 9, "Please enter the cost to buy this.", "path", "buy_cost"),
							option("spawn cost", 9, "Please enter the cost to spawn this.", "path", "spawn_cost"),
							option("build cost", 9, "Please enter the EXP cost to add this to a vehicle.", "path", "build_cost"))) {
						return;
					}

					break;
				case 9:
					// Accepts anything Double.parseDouble parses, so 3, 0.25 and 1e3 are all
					// stored as doubles.
					try {
						config.set(path, Double.parseDouble(e.getMessage()));
						restartEditing(e.getPlayer());
						return;

					} catch (NumberFormatException ex) {

					}

					break;
				case 10:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("store on death", 11),
							option("store on right click", 12, "Please enter a value.", "path", "garage.can_be_stored.on_right_click"),
							option("store on exit", 12, "Please enter a value.", "path", "garage.can_be_stored.on_exit"),
							option("store on purchase", 12, "Please enter a value.", "path", "garage.can_be_stored.on_purchase"))) {
						return;
					}

					break;
				case 11:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("health percentage", 9, "Please enter the percentage of health to restore from 0.0 to 1.0.", "path", "garage.can_be_stored.on_death.health"),
							option("enabled", 12, "Please enter a value.", "path", "garage.can_be_stored.on_death.enabled"))) {
						return;
					}

					break;
				case 12:
					// Yes and true store true, and no and false store false, in any letter case.
					// Anything else, including y, falls to the tail.
					boolean toSet = e.getMessage().equalsIgnoreCase("yes") || e.getMessage().equalsIgnoreCase("true");

					if (!toSet && !e.getMessage().equalsIgnoreCase("no") && !e.getMessage().equalsIgnoreCase("false")) {
						break;
					}

					config.set(path, toSet);
					restartEditing(e.getPlayer());

					return;
				case 13:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("despawn on exit", 14),
							option("despawn when unoccupied", 15))) {
						return;
					}

					break;
				// This case has no break, so when style is not matched it falls into level 14.
				// Level 15 therefore accepts style, enabled and delay. onTab falls through the
				// same way.
				case 15:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("style", 16, "Please enter a valid style.", new String[]{"path", "extra"}, new Object[]{"unoccupied_timer.style", Arrays.asList("garage", "destroy")}))) {
						return;
					}
				// Both despawn menus write their enabled flag and delay to the unoccupied_timer
				// keys.
				case 14:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("enabled", 12, "Please enter a value.", "path", "unoccupied_timer.enabled"),
							option("delay", 6, "Please enter the delay (in seconds) until the vehicle should despawn.", "path", "unoccupied_timer.time"))) {
						return;
					}

					break;
				case 16:
					// Stores the raw chat text as a string. The extra suggestions shown by onTab
					// are not checked here, so any text is accepted.
					config.set(path, e.getMessage());
					restartEditing(e.getPlayer());
					return;
				case 17:
					// Named puts Add Port first, then one option per existing port, each leading
					// to level 21 with the port name as the path. Next picks the lowest free name,
					// so with port0 and port2 present the new port is port1. A port only appears
					// in getPorts once one of its values has been set.
					if (actionable(e.getPlayer(), e.getMessage(), named(getPorts(config), option("add port", 21, "path", next(getPorts(config), "port"))))) {
						return;
					}

					break;
				case 18:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("x", 9, "Please enter a number.", "path", path + ".x"),
							option("y", 9, "Please enter a number.", "path", path + ".y"),
							option("z", 9, "Please enter a number.", "path", path + ".z"))) {
						return;
					}

					break;
				case 19:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("tracked seat", 16, "What seat should it track?", new String[]{"path", "extra"}, new Object[]{"tracks.seat", getSeats(config)}),
							option("yaw axis", 16, "Please enter the axes (x, y, z, -x, ...) that follow the rider's yaw.", "path", "tracks.yaw"),
							option("pitch axis", 16, "Please enter the axes (x, y, z, -x, ...) that follow the rider's pitch.", "path", "tracks.pitch"))) {
						return;
					}

					break;
				case 20:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("upgrade success", 16, "Please enter the message.", "path", "upgrade.message.success"),
							option("upgrade failure", 16, "Please enter the message.", "path", "upgrade.message.failure"),
							option("part broke", 16, "Please enter the message.", "path", "broken"))) {
						return;
					}

					break;
				case 21:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("offset", 18, "path", "docking_ports.offset." + path),
							option("connection range", 18, "path", "docking_ports.range." + path),
							option("type", 6, "Please enter a whole number.", "path", "docking_ports.type." + path),
							option("is flexible", 12, "Please enter a value.", "path", "docking_ports.flexible." + path))) {
						return;
					}

					break;
				case 22:
					// Seat has the form seat plus a number, and substring(4) strips the four
					// letters of seat. With seat0 to seat2 present the new name is seat3.
					String seat = next(getSeats(config), "seat");

					if (actionable(e.getPlayer(), e.getMessage(), named(getSeats(config), option("add seat", 23, "path", seat)))) {
						// Only the add seat choice can raise the count. If seats.amount is 2 and
						// the new seat is seat3, the amount becomes 3 as soon as Add Seat is
						// chosen. Picking an existing seat leaves the amount alone.
						if (e.getMessage().equalsIgnoreCase("add seat") && Integer.parseInt(seat.substring(4)) > config.getInt("seats.amount")) {
							config.set("seats.amount", Integer.parseInt(seat.substring(4)));
						}

						return;
					}

					break;
				case 23:
					// Path is the seat name, so every key here ends in it, for example
					// seats.offset.seat1. Underwater effects keeps the seat in path for level 28,
					// which writes keys like seats.underwater.allowed.seat1.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("offset", 18, "path", "seats.offset." + path),
							option("inventory", 30, "path", "seats.inventory." + path),
							option("able to steer", 12, "Please enter a value.", "path", "seats.steers." + path),
							option("blocked from riding", 12, "Please enter a value.", "path", "seats.dummy." + path),
							option("picks up mobs", 12, "Please enter a value.", "path", "seats.pickup_mobs." + path),
							option("picks up players", 12, "Please enter a value.", "path", "seats.pickup_players." + path),
							option("spacebar action", 25, "path", "seats.spacebar." + path),
							option("a action", 25, "path", "seats.left." + path),
							option("d action", 25, "path", "seats.right." + path),
							option("ctrl action", 25, "path", "seats.control." + path),
							option("crackshot gun", 26, "path", "seats.gun." + path),
							option("facing clamp", 27, "path", "seats.clamp." + path),
							option("underwater effects", 28))) {
						return;
					}

					break;
				case 24:
					// Anything other than continue falls to the tail, so the player can arrange
					// items first or leave with cancel or done. An empty path stores the inventory
					// contents as a list under custom_inventory. Any other path stores the item in
					// the player's hand.
					if (e.getMessage().equalsIgnoreCase("continue")) {
						config.set(path.isEmpty() ? "custom_inventory" : path, path.isEmpty() ? Arrays.asList(e.getPlayer().getInventory().getContents()) : e.getPlayer().getItemInHand());
						restartEditing(e.getPlayer());
						return;
					}

					break;
				case 25:
					// Path is a key-binding root such as seats.spacebar.seat1. The action choice
					// is validated at level 29, and the cooldown is a whole number at level 6.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("action", 29, "What should the key do?", "path", path + ".action"),
							option("cooldown", 6, "Please enter the cooldown in ticks.", "path", path + ".cooldown"))) {
						return;
					}

					break;
				case 26:
					// Click type offers right and left as suggestions, but level 16 stores
					// whatever is typed.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("type", 16, "Please enter the CrackShot gun's name.", "path", path + ".gun"),
							option("click type", 16, "Please enter a value.", new String[]{"path", "extra"}, new Object[]{path + ".click", Arrays.asList("right", "left")}),
							option("simulate sneaking", 12, "Please enter a value.", "path", path + ".sneak"))) {
						return;
					}

					break;
				case 27:
					// Yaw limits go under .yaw and pitch limits under .pitch of the seat's clamp
					// path.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("left limit", 9, "Please enter a number.", "path", path + ".yaw.left"),
							option("right limit", 9, "Please enter a number.", "path", path + ".yaw.right"),
							option("top limit", 9, "Please enter a number.", "path", path + ".pitch.up"),
							option("bottom limit", 9, "Please enter a number.", "path", path + ".pitch.down"))) {
						return;
					}

					break;
				case 28:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("allowed", 12, "Please enter a value.", "path", "seats.underwater.allowed." + path),
							option("grants night vision", 12, "Please enter a value.", "path", "seats.underwater.night_vision." + path),
							option("grants water breathing", 12, "Please enter a value.", "path", "seats.underwater.breathing." + path))) {
						return;
					}

					break;
				case 29:
					// Normalised like level 0, so Toggle Dock becomes toggle_dock. Only the listed
					// actions are stored, and any other word falls to the tail.
					String seatAction = e.getMessage().toLowerCase().replaceAll(" ", "_");

					if (Arrays.asList("fly", "horn", "shoot", "data", "inventory", "vtol", "sink", "boost", "dock", "undock", "toggle_dock").contains(seatAction)) {
						config.set(path, seatAction);
						restartEditing(e.getPlayer());
						return;
					}

					break;
				case 30:
					// The inventory size is read as a whole number at level 6, and the title as
					// free text at level 16.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("size", 6, "Please enter the number of slots.", "path", path + ".size"),
							option("title", 16, "Please enter the title.", "path", path + ".title"))) {
						return;
					}

					break;
				case 31:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("sounds", 32),
							option("effects", 33))) {
						return;
					}

					break;
				case 32:
					// Drive and idle open level 34 with the roots sound.drive and sound.idle. The
					// other sounds are free text at level 16.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("drive", 34, "path", "sound.drive"),
							option("idle", 34, "path", "sound.idle"),
							option("horn", 16, "Please enter a sound.", "path", "sound.horn"),
							option("toggle to unlocked", 16, "Please enter a sound.", "path", "sound.lock.toggle.to_unlocked"),
							option("toggle to locked", 16, "Please enter a sound.", "path", "sound.lock.toggle.to_locked"),
							option("locked", 16, "Please enter a sound.", "path", "sound.lock.locked"))) {
						return;
					}

					break;
				case 33:
					// Engine writes directly under effect, so its keys are effect.type,
					// effect.offset and so on, beside the hurt and lock subsections.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("engine", 35, "path", "effect"),
							option("hurt", 36, "path", "effect.hurt"),
							option("unlock door", 35, "path", "effect.lock.toggle.to_unlocked"),
							option("lock door", 35, "path", "effect.lock.toggle.to_locked"))) {
						return;
					}

					break;
				case 34:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("frequency", 6, "Please enter the period in ticks.", "path", path + ".frequency"),
							option("sound", 16, "Please enter a sound.", "path", path + ".sound"))) {
						return;
					}

					break;
				case 35:
					// Offset opens level 18, which adds .x, .y or .z to the path, giving keys like
					// effect.offset.x.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("type", 16, "Please enter an effect.", "path", path + ".type"),
							option("offset", 18, "path", path + ".offset"),
							option("number of particles", 6, "Please enter a whole number.", "path", path + ".amount"),
							option("extra data", 9, "Please enter a number.", "path", path + ".extra"),
							option("data value", 9, "Please enter a number.", "path", path + ".data"))) {
						return;
					}

					break;
				case 36:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("type", 16, "Please enter an effect.", "path", path + ".type"),
							option("health cutoff", 9, "Please enter a number.", "path", path + ".health_cutoff"),
							option("offset", 18, "path", path + ".offset"),
							option("particle multiplier", 9, "Please enter a number.", "path", path + ".amount_multiplier"),
							option("extra data", 9, "Please enter a number.", "path", path + ".extra"),
							option("data value", 9, "Please enter a number.", "path", path + ".data"))) {
						return;
					}

					break;
				case 37:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("item", 24, "Please place the desired item in your main hand. Continue when ready.", "path", "fuel.item"),
							option("burn time", 6, "Please enter the burn time in ticks.", "path", "fuel.burn_time"),
							option("gas station", 38),
							option("solar panel", 39),
							option("status", 40))) {
						return;
					}

					break;
				case 38:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("refuel rate", 9, "Please enter a number.", "path", "fuel.gas_station.rate"),
							option("vehicle offset", 9, "Please enter a number.", "path", "fuel.gas_station.offset"),
							option("block", 24, "Please place the desired item in your main hand. Continue when ready.", "path", "fuel.gas_station.block"))) {
						return;
					}

					break;
				case 39:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("enabled", 12, "Please enter a value.", "path", "fuel.solar_panels.enabled"),
							option("refuel rate", 9, "Please enter a number.", "path", "fuel.solar_panels.rate"),
							option("minimum light level", 6, "Please enter a whole number.", "path", "fuel.solar_panels.light"))) {
						return;
					}

					break;
				case 40:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("enabled", 12, "Please enter a value.", "path", "fuel.show_status.enabled"),
							option("period", 6, "Please enter the period in ticks.", "path", "fuel.show_status.period"),
							option("indicator character", 16, "Please enter a character.", "path", "fuel.show_status.character"))) {
						return;
					}

					break;
				case 41:
					// Invulnerable sources and shield sources both open the damage-source list at
					// level 42, under the roots invulnerable and shield.from.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("damage dealt", 9, "Please enter a number.", "path", "damage"),
							option("invulnerable sources", 42, "path", "invulnerable"),
							option("shield sources", 42, "path", "shield.from"),
							option("hp", 9, "Please enter a number.", "path", "shield.health"),
							option("health regen rate", 9, "Please enter a number.", "path", "shield.regen_speed"))) {
						return;
					}

					break;
				case 42:
					// The option label comes from damageSources and the config key from
					// damageSourceIds at the same index, read with sources.size() before each add.
					// For Lava, at index 3 under invulnerable sources, the path becomes
					// invulnerable.lava.
					List<Option> sources = new ArrayList<>();

					for (String source : damageSources) {
						sources.add(option(source, 12, "Please enter a value.", "path", path + "." + damageSourceIds.get(sources.size())));
					}

					if (actionable(e.getPlayer(), e.getMessage(), sources.toArray(new Option[0]))) {
						return;
					}

					break;
				case 43:
					// Gravity and floating share level 44, which picks key names by whether the
					// path ends in gravity. Friction uses level 50, and the key rows use levels 51
					// and 52 under move.strafe and move.normal.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("gravity", 44, "path", "move.gravity"),
							option("floating", 44, "path", "move.float"),
							option("collisions", 12, "Please enter a value.", "path", "move.collide_with_mobs"),
							option("turning", 45),
							option("climbing", 9, "Please enter a number.", "path", "move.climb"),
							option("multipliers", 48),
							option("friction", 50, "path", "move.friction"),
							option("a/d keys", 51, "path", "move.strafe"),
							option("w/s keys", 52, "path", "move.normal"))) {
						return;
					}

					break;
				case 44:
					// For move.gravity the keys are move.gravity.use_custom and
					// move.gravity.custom. For move.float they are move.float.enabled and
					// move.float.offset.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("enabled", 12, "Please enter a value.", "path", path + (path.endsWith("gravity") ? ".use_custom" : ".enabled")),
							option("offset", 9, "Please enter a number.", "path", path + (path.endsWith("gravity") ? ".custom" : ".offset")))) {
						return;
					}

					break;
				case 45:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("yaw offset", 9, "Please enter a number.", "path", "move.turn.yaw_offset"),
							option("turn sensitivity", 9, "Please enter a number.", "path", "move.turn.sensitivity"),
							option("pitching", 46))) {
						return;
					}

					break;
				case 46:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("due to terrain", 12, "Please enter a value.", "path", "move.turn.pitch.enabled"),
							option("due to gravity", 12, "Please enter a value.", "path", "move.turn.pitch.enabled_gravity"),
							option("offset", 9, "Please enter a number.", "path", "move.turn.pitch.offset"),
							option("velocity cutoff", 9, "Please enter a number.", "path", "move.turn.pitch.gravity_cutoff"),
							option("limits", 47))) {
						return;
					}

					break;
				case 47:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("lower", 9, "Please enter a number.", "path", "move.turn.pitch.clamp.lower"),
							option("upper", 9, "Please enter a number.", "path", "move.turn.pitch.clamp.upper"),
							option("lower due to gravity", 9, "Please enter a number.", "path", "move.turn.pitch.clamp.gravity"))) {
						return;
					}

					break;
				case 48:
					// Vertical and horizontal both lead to level 49, under move.fly_multipliers or
					// move.multipliers, giving keys such as move.multipliers.on_land.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("backwards", 9, "Please enter a number.", "path", "move.multipliers.backwards"),
							option("vertical", 49, "path", "move.fly_multipliers"),
							option("horizontal", 49, "path", "move.multipliers"))) {
						return;
					}

					break;
				case 49:
					// This case has no break, so level 49 also accepts the three level 50 options,
					// while level 50 (friction) offers only those three.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("on land", 9, "Please enter a number.", "path", path + ".on_land"))) {
						return;
					}
				case 50:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("in air", 9, "Please enter a number.", "path", path + ".in_air"),
							option("in water", 9, "Please enter a number.", "path", path + ".in_water"),
							option("underwater", 9, "Please enter a number.", "path", path + ".underwater"))) {
						return;
					}

					break;
				case 51:
					// This case has no break. Level 51 accepts enabled, as rotation, reverse and
					// speed under move.strafe, while level 52 takes only reverse and speed under
					// move.normal.
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("enabled", 12, "Please enter a value.", "path", path + ".enabled"),
							option("as rotation", 12, "Please enter a value.", "path", path + ".as_wasd"))) {
						return;
					}
				case 52:
					if (actionable(e.getPlayer(),
							e.getMessage(),
							option("reverse", 12, "Please enter a value.", "path", path + ".reverse_directions"),
							option("speed", 9, "Please enter a number.", "path", path + ".max_acceleration"))) {
						return;
					}

					break;
				case 53:
					// Appends the whole line as a string, creating the list when the path is
					// unset. Unlike levels 6, 9 and 12, no input is rejected here.
					List<Object> lines = new ArrayList<>(config.getList(path, new ArrayList<>()));
					lines.add(e.getMessage());
					config.set(path, lines);
					restartEditing(e.getPlayer());
					return;
			}

			// Both words end the session through stopEditing, which saves in either case. They
			// only arrive here when the current level did not consume the input, so at level 16 or
			// 53 cancel is stored as text instead.
			if (e.getMessage().equalsIgnoreCase("cancel") || e.getMessage().equalsIgnoreCase("done")) {
				stopEditing(e.getPlayer());

			} else {
				e.getPlayer().sendMessage(ChatColor.RED + "Invalid input. Please try again.");
			}
		}
	}

	/**
	 * Rebuilds the suggestion list for the player's level on every TAB press, replacing what the
	 * server proposed. It mirrors onChat level by level, including the fall-throughs from 15 to
	 * 14, 49 to 50 and 51 to 52. A new option added in onChat needs its label added here too.
	 */
	@EventHandler
	private void onTab(PlayerChatTabCompleteEvent e) {
		if (e.getPlayer().hasMetadata("cmconfig.level")) {
			FileConfiguration config = (FileConfiguration)e.getPlayer().getMetadata("cmconfig.vehicle").get(0).value();
			String path = "";

			try {
				path = e.getPlayer().getMetadata("cmconfig.path").get(0).asString();

			} catch (Exception ex) {

			}

			int action = 0;

			try {
				action = e.getPlayer().getMetadata("cmconfig.action").get(0).asInt();

			} catch (Exception ex) {

			}

			List<String> extra = new ArrayList<>();

			try {
				// Extra is the suggestion list stored by an option or by level 0. The unchecked
				// cast expects strings, and a missing key leaves the list empty.
				extra.addAll((List<String>)e.getPlayer().getMetadata("cmconfig.extra").get(0).value());

			} catch (Exception ex) {

			}

			e.getTabCompletions().clear();

			// Suggestions are cleared and none are offered once the line holds more than one
			// space-separated word. Typing Store gives suggestions, while typing Store on gives
			// none.
			if (e.getChatMessage().split(" ").length > 1) {
				return;
			}

			// Cancel is offered at every level.
			e.getTabCompletions().add("Cancel");

			switch (e.getPlayer().getMetadata("cmconfig.level").get(0).asInt()) {
				case 0:
					e.getTabCompletions().addAll(Arrays.asList("Helmet", "Left Arm", "Right Arm", "Boots", "Leggings", "Chestplate"));
					break;
				case 1:
					switch (action) {
						case 1:
							e.getTabCompletions().addAll(Arrays.asList("Cost", "Parts"));
							break;
						default:
							e.getTabCompletions().addAll(Arrays.asList("Display", "Costs", "Garage", "Despawning", "Docking", "Seats", "Effects", "Fuelling", "Health", "Key Item", "Movement", "Player Inventories"));
					}

					break;
				case 2:
					e.getTabCompletions().addAll(Collections.singletonList("New Displayable"));

					if (config.isConfigurationSection("display")) {
						e.getTabCompletions().addAll(config.getConfigurationSection("display").getKeys(false));
					}

					// Default is removed from the display keys just added, so parts do not list
					// their base display, though onChat still accepts it when typed.
					e.getTabCompletions().remove("default");
					e.getTabCompletions().addAll(Arrays.asList("Override Slot", "Glue to Seat", "Display Angle", "Player Tracking", "Inspection", "Feedback Messages", "Show Health", "Shrink"));
					break;
				case 3:
					e.getTabCompletions().addAll(Arrays.asList("Locked Seats", "Unlocked Seats", "Speed", "Data Value", "Item"));
					break;
				case 4:
					e.getTabCompletions().addAll(Arrays.asList("Add", "Remove"));
					break;
				case 5:
					// Shows the current list entries so one can be typed back for removal at level
					// 5.
					e.getTabCompletions().addAll((List<String>)config.get(path, new ArrayList<>()));
					break;
				case 6:
					// Shows the stored number, if any, as the value to keep or change. Level 9
					// does the same with a double.
					if (config.isSet(path)) {
						e.getTabCompletions().add("" + config.getInt(path));
					}

					break;
				case 8:
					e.getTabCompletions().addAll(Arrays.asList("Buy Cost", "Spawn Cost", "Build Cost"));
					break;
				case 9:
					if (config.isSet(path)) {
						e.getTabCompletions().add("" + config.getDouble(path));
					}

					break;
				case 10:
					e.getTabCompletions().addAll(Arrays.asList("Store on Death", "Store on Right Click", "Store on Exit", "Store on Purchase"));
					break;
				case 11:
					e.getTabCompletions().addAll(Arrays.asList("Health Percentage", "Enabled"));
					break;
				case 12:
					// The stored value is listed first and coloured yellow, so a true flag gives
					// Yes then No.
					if (config.isSet(path)) {
						if (config.getBoolean(path)) {
							e.getTabCompletions().addAll(Arrays.asList(ChatColor.YELLOW + "Yes", "No"));

						} else {
							e.getTabCompletions().addAll(Arrays.asList(ChatColor.YELLOW + "No", "Yes"));
						}

					} else {
						e.getTabCompletions().addAll(Arrays.asList("Yes", "No"));
					}

					break;
				case 13:
					e.getTabCompletions().addAll(Arrays.asList("Despawn on Exit", "Despawn when Unoccupied"));
					break;
				case 15:
					e.getTabCompletions().add("Style");
				case 14:
					e.getTabCompletions().addAll(Arrays.asList("Enabled", "Delay"));
					break;
				case 16:
					// The current value is moved to the end and coloured yellow. With extra
					// [garage, destroy] and garage stored, the list becomes destroy, then the
					// coloured garage.
					if (config.isSet(path)) {
						extra.remove(config.getString(path));
						extra.add(ChatColor.YELLOW + config.getString(path));
					}

					e.getTabCompletions().addAll(extra);
					break;
				case 17:
					e.getTabCompletions().add("Add Port");
					e.getTabCompletions().addAll(getPorts(config));
					break;
				case 18:
					e.getTabCompletions().addAll(Arrays.asList("X", "Y", "Z"));
					break;
				case 19:
					e.getTabCompletions().addAll(Arrays.asList("Tracked Seat", "Yaw Axis", "Pitch Axis"));
					break;
				case 20:
					e.getTabCompletions().addAll(Arrays.asList("Upgrade Success", "Upgrade Failure", "Part Broke"));
					break;
				case 21:
					e.getTabCompletions().addAll(Arrays.asList("Offset", "Connection Range", "Type", "Is Flexible"));
					break;
				case 22:
					e.getTabCompletions().add("Add Seat");
					e.getTabCompletions().addAll(getSeats(config));
					break;
				case 23:
					e.getTabCompletions().addAll(Arrays.asList("Offset", "Inventory", "Able to Steer", "Blocked from Riding", "Picks up Mobs", "Picks up Players", "Spacebar Action", "A Action", "D Action", "Ctrl Action", "CrackShot Gun", "Facing Clamp", "Underwater Effects"));
					break;
				case 24:
					e.getTabCompletions().add("Continue");
					break;
				case 25:
					e.getTabCompletions().addAll(Arrays.asList("Action", "Cooldown"));
					break;
				case 26:
					e.getTabCompletions().addAll(Arrays.asList("Type", "Click Type", "Simulate Sneaking"));
					break;
				case 27:
					e.getTabCompletions().addAll(Arrays.asList("Left Limit", "Right Limit", "Top Limit", "Bottom Limit"));
					break;
				case 28:
					e.getTabCompletions().addAll(Arrays.asList("Allowed", "Grants Night Vision", "Grants Water Breathing"));
					break;
				case 29:
					e.getTabCompletions().addAll(Arrays.asList("Fly", "Horn", "Shoot", "Data", "Inventory", "VTOL", "Sink", "Boost", "Dock", "Undock", "Toggle Dock"));
					break;
				case 30:
					e.getTabCompletions().addAll(Arrays.asList("Size", "Title"));
					break;
				case 31:
					e.getTabCompletions().addAll(Arrays.asList("Sounds", "Effects"));
					break;
				case 32:
					e.getTabCompletions().addAll(Arrays.asList("Drive", "Idle", "Horn", "Toggle to Unlocked", "Toggle to Locked", "Locked"));
					break;
				case 33:
					e.getTabCompletions().addAll(Arrays.asList("Engine", "Hurt", "Unlock Door", "Lock Door"));
					break;
				case 34:
					e.getTabCompletions().addAll(Arrays.asList("Frequency", "Sound"));
					break;
				case 35:
					e.getTabCompletions().addAll(Arrays.asList("Type", "Offset", "Number of Particles", "Extra Data", "Data Value"));
					break;
				case 36:
					e.getTabCompletions().addAll(Arrays.asList("Type", "Health Cutoff", "Offset", "Particle Multiplier", "Extra Data", "Data Value"));
					break;
				case 37:
					e.getTabCompletions().addAll(Arrays.asList("Item", "Burn Time", "Gas Station", "Solar Panel", "Status"));
					break;
				case 38:
					e.getTabCompletions().addAll(Arrays.asList("Refuel Rate", "Vehicle Offset", "Block"));
					break;
				case 39:
					e.getTabCompletions().addAll(Arrays.asList("Enabled", "Refuel Rate", "Minimum Light Level"));
					break;
				case 40:
					e.getTabCompletions().addAll(Arrays.asList("Enabled", "Period", "Indicator Character"));
					break;
				case 41:
					e.getTabCompletions().addAll(Arrays.asList("Damage Dealt", "Invulnerable Sources", "Shield Sources", "HP", "Health Regen Rate"));
					break;
				case 42:
					e.getTabCompletions().addAll(damageSources);
					break;
				case 43:
					e.getTabCompletions().addAll(Arrays.asList("Gravity", "Floating", "Collisions", "Turning", "Climbing", "Multipliers", "Friction", "A/D Keys", "W/S Keys"));
					break;
				case 44:
					e.getTabCompletions().addAll(Arrays.asList("Enabled", "Offset"));
					break;
				case 45:
					e.getTabCompletions().addAll(Arrays.asList("Yaw Offset", "Turn Sensitivity", "Pitching"));
					break;
				case 46:
					e.getTabCompletions().addAll(Arrays.asList("Due to Terrain", "Due to Gravity", "Offset", "Velocity Cutoff", "Limits"));
					break;
				case 47:
					e.getTabCompletions().addAll(Arrays.asList("Lower", "Upper", "Lower due to Gravity"));
					break;
				case 48:
					e.getTabCompletions().addAll(Arrays.asList("Backwards", "Vertical", "Horizontal"));
					break;
				case 49:
					e.getTabCompletions().add("On Land");
				case 50:
					e.getTabCompletions().addAll(Arrays.asList("In Air", "In Water", "Underwater"));
					break;
				case 51:
					e.getTabCompletions().addAll(Arrays.asList("Enabled", "As Rotation"));
				case 52:
					e.getTabCompletions().addAll(Arrays.asList("Reverse", "Speed"));
			}
		}
	}

	/**
	 * One menu entry. Entry is matched against the whole chat line, ignoring case. LevelTo is the
	 * level to move to, and message is the prompt sent on selection. Paths and values are parallel
	 * arrays of metadata keys, without the cmconfig. prefix, and the values stored under them.
	 */
	private class Option {
		private final String entry, message;
		private final String[] paths;
		private final int levelTo;
		private final Object[] values;

		private Option(String entry, int levelTo, String[] paths, String message, Object[] values) {
			this.entry = entry;
			this.levelTo = levelTo;
			this.paths = paths;
			this.message = message;
			this.values = values;
		}
	}

	/**
	 * Seat names are the keys found under any of the listed seat subsections. A List is used, so a
	 * seat set in several subsections, such as seat0 under both offset and steers, appears once
	 * per subsection. A seat with no values set yet is not found.
	 */
	private List<String> getSeats(FileConfiguration config) {
		List<String> seats = new ArrayList<>();

		for (String seatType : new String[]{"offset", "steers", "dummy", "pickup_mobs", "pickup_players", "spacebar", "control", "left", "right", "gun", "clamp", "inventory", "underwater.allowed", "underwater.night_vision", "underwater.breathing"}) {
			if (config.isConfigurationSection("seats." + seatType)) {
				seats.addAll(config.getConfigurationSection("seats." + seatType).getKeys(false));
			}
		}

		return seats;
	}

	/**
	 * Unlike getSeats this returns a Set, so a port set in several subsections is listed once.
	 */
	private Set<String> getPorts(FileConfiguration config) {
		Set<String> ports = new HashSet<>();

		for (String portType : new String[]{"offset", "range", "type", "flexible"}) {
			if (config.isConfigurationSection("docking_ports." + portType)) {
				ports.addAll(config.getConfigurationSection("docking_ports." + portType).getKeys(false));
			}
		}

		return ports;
	}

	/**
	 * Returns name followed by the smallest non-negative number not already in names, counting up
	 * from 0. With names {seat0, seat1} and name seat it returns seat2, and with an empty
	 * collection it returns seat0.
	 */
	private String next(Collection<String> names, String name) {
		int i = 0;

		while (names.contains(name + i)) {
			i++;
		}

		return name + i;
	}

	/**
	 * Builds the choices for a collection editor. The given add option comes first, then one
	 * option per existing name, leading to the same level as add and storing the name itself as
	 * the path. Because actionable takes the first match, add wins when a name equals its label,
	 * ignoring case.
	 */
	private Option[] named(Collection<String> names, Option add) {
		List<Option> options = new ArrayList<>(Collections.singletonList(add));

		for (String name : names) {
			options.add(option(name, add.levelTo, "path", name));
		}

		return options.toArray(new Option[0]);
	}

	/**
	 * Applies the first option whose label equals the input, ignoring case: it sets the level and
	 * sends the prompt, then writes each path and value pair as metadata. It returns false with no
	 * side effects when nothing matches, letting the caller try other matches or reach the
	 * invalid-input tail. Paths and values must have equal lengths.
	 */
	private boolean actionable(Player player, String input, Option... options) {
		for (Option option : options) {
			if (option.entry.equalsIgnoreCase(input)) {
				level(player, option.levelTo, option.message);

				// Every factory below fills these arrays, so this check only matters for an Option
				// built directly with null paths.
				if (option.paths != null) {
					for (int i = 0; i < option.paths.length; i++) {
						meta(player, option.paths[i], option.values[i]);
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Single-key form. The path and value are wrapped into one-element arrays.
	 */
	private Option option(String entry, int levelTo, String message, String path, Object val) {
		return new Option(entry, levelTo, new String[] {path}, message, new Object[] {val});
	}

	/**
	 * Multi-key form with the default prompt, used where an option sets both path and extra.
	 */
	private Option option(String entry, int levelTo, String[] paths, Object[] vals) {
		return option(entry, levelTo, "What would you like to edit?", paths, vals);
	}

	private Option option(String entry, int levelTo, String message, String[] paths, Object[] vals) {
		return new Option(entry, levelTo, paths, message, vals);
	}

	/**
	 * Single-key form with the default prompt.
	 */
	private Option option(String entry, int levelTo, String path, Object val) {
		return option(entry, levelTo, "What would you like to edit?", path, val);
	}

	private Option option(String entry, int levelTo, String message) {
		// The cast selects the single-key overload, which would otherwise be ambiguous with the
		// array overload for a null argument. The option still carries one-element arrays holding
		// null.
		return option(entry, levelTo, message, (String) null, null);
	}

	/**
	 * Plain navigation entry with the default prompt.
	 */
	private Option option(String entry, int levelTo) {
		return option(entry, levelTo, "What would you like to edit?");
	}

	/**
	 * Stores the new level first, then sends the prompt in yellow.
	 */
	private void level(Player player, int level, String message) {
		meta(player, "level", level);
		player.sendMessage(ChatColor.YELLOW + message);
	}

	/**
	 * Stores val under cmconfig.<entry> for this plugin, removing any earlier value this plugin
	 * put there.
	 */
	private void meta(Player player, String entry, Object val) {
		player.removeMetadata("cmconfig." + entry, Main.instance);
		player.setMetadata("cmconfig." + entry, new FixedMetadataValue(Main.instance, val));
	}

	/**
	 * Config keys for the damage sources, matched by position to damageSources at level 42.
	 */
	private static List<String> damageSourceIds = Arrays.asList("inFire", "lightningBolt", "onFire", "lava", "hotFloor", "inWall", "cramming", "drown", "cactus", "fall", "flyIntoWall", "generic", "magic", "wither", "anvil", "fallingBlock", "dragonBreath", "fireworks", "mob", "player", "arrow", "thrown", "indirectMagic", "thorns", "explosion");

	/**
	 * Labels shown and matched at level 42. They must stay in the same order and count as
	 * damageSourceIds.
	 */
	private static Collection<String> damageSources = Arrays.asList("In Fire", "Lightning", "On Fire", "Lava", "Hot Floor", "In Wall", "Crammed", "Drowning", "Cactus", "Fall", "Fly into Wall", "Generic", "Direct Magic", "Wither", "Anvil", "Falling Block", "Dragon Breath", "Fireworks", "Mob", "Player", "Arrow", "Thrown", "Indirect Magic", "Thorns", "Explosion");

	/**
	 * Called after a value is written. It returns to level 1 and clears path and extra so they
	 * cannot carry into the next choice. It restores cmconfig.action from cmconfig.backup, which
	 * startEditing set to 1 for vehicles and 0 for parts. Requires cmconfig.backup to exist.
	 */
	private void restartEditing(Player player) {
		player.sendMessage(ChatColor.YELLOW + "Updated!");
		player.sendMessage(ChatColor.YELLOW + "Press TAB to continue editing or " + ChatColor.DARK_PURPLE + "done" + ChatColor.YELLOW + " to finish editing.");
		player.removeMetadata("cmconfig.level", Main.instance);
		player.removeMetadata("cmconfig.path", Main.instance);
		player.removeMetadata("cmconfig.extra", Main.instance);
		player.setMetadata("cmconfig.level", new FixedMetadataValue(Main.instance, 1));
		player.setMetadata("cmconfig.action", new FixedMetadataValue(Main.instance, player.getMetadata("cmconfig.backup").get(0).asInt()));
	}

	/**
	 * Saves the shared configuration to the session file and clears every session key, which also
	 * stops onChat and onTab from handling the player. Any exception during the save, including
	 * missing metadata, turns the final message red with the exception text.
	 */
	public static void stopEditing(HumanEntity player) {
		String finished = ChatColor.YELLOW + "Finished editing and saved file.";

		try {
			((FileConfiguration)player.getMetadata("cmconfig.vehicle").get(0).value()).save((File)player.getMetadata("cmconfig.file").get(0).value());

		} catch (Exception e) {
			finished = ChatColor.RED + "Finished editing; unable to save the file: " + e.getMessage();
		}

		// The keys are removed whether or not the save worked, so changes from a failed save are
		// not kept anywhere.
		player.removeMetadata("cmconfig.vehicle", Main.instance);
		player.removeMetadata("cmconfig.file", Main.instance);
		player.removeMetadata("cmconfig.level", Main.instance);
		player.removeMetadata("cmconfig.path", Main.instance);
		player.removeMetadata("cmconfig.action", Main.instance);
		player.removeMetadata("cmconfig.backup", Main.instance);
		player.removeMetadata("cmconfig.extra", Main.instance);
		player.sendMessage(finished);
	}
}
