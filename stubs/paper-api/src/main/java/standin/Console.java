// Stand-in for Paper: the console - starts the server in a folder, takes plug-ins in, and runs the verbs that play it by hand.
package standin;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public final class Console {

    private final Server server;

    private Console(Server server) { this.server = server; }

    /** Starts a server whose working folder (plug-in data under plugins/) is the one given. */
    public static Console start(Path folder) {
        Server server = new Server(folder.toFile());
        server.start();
        return new Console(server);
    }

    public Server server() { return server; }
    public World world() { return server.getWorlds().get(0); }
    public Player player(String name) { return server.getPlayerExact(name); }

    /** The entity with this id, in a loaded chunk or not; null when there is none. */
    public Entity entity(int id) {
        for (Entity entity : world().allEntities()) if (entity.getEntityId() == id) return entity;
        return null;
    }

    /** Loads the plug-in whose main class is on the classpath (plugin.yml from the resources) and enables it. */
    public Plugin load(Class<? extends JavaPlugin> main) {
        return server.call(() -> {
            Plugin plugin = server.getPluginManager().loadPlugin(main);
            server.getPluginManager().enablePlugins();
            return plugin;
        });
    }

    /** Loads a plug-in jar without enabling it. */
    public Plugin loadJar(File jar) { return server.call(() -> server.getPluginManager().loadPlugin(jar)); }

    /** Enables every loaded plug-in that is not enabled yet, dependencies first. */
    public void enableAll() { server.call(() -> { server.getPluginManager().enablePlugins(); return null; }); }

    /** Takes in a built plug-in under the name (version 1.0, main = its class) as if loaded, and enables it. */
    public <T extends JavaPlugin> T add(T plugin, String name) {
        return server.call(() -> {
            PluginManager manager = server.getPluginManager();
            manager.add(plugin, new PluginDescriptionFile(name, "1.0", plugin.getClass().getName()), null, plugin.getClass().getClassLoader());
            manager.enablePlugins();
            return plugin;
        });
    }

    /** Stops the server: plug-ins are disabled in reverse order. */
    public void stop() { server.stop(); }

    /** Runs one verb line on the main thread, lets one more tick pass, and returns everything printed meanwhile. */
    public String run(String line) { return server.capture(() -> execute(line)); }

    /** Runs one verb line, printing to the console output only. */
    public void execute(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) return;
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "wait" -> {
                try {
                    Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (RuntimeException e) {
                    server.print("Usage: wait <seconds>");
                }
                return;
            }
            case "stop" -> {
                stop();
                return;
            }
            default -> { }
        }
        try {
            server.call(() -> {
                verb(line, words);
                return null;
            });
        } catch (RuntimeException e) {
            server.print("Error: " + e);
        }
        server.awaitTicks(1);
    }

    // ------------------------------------------------------------------ verbs

    private void verb(String line, String[] w) {
        if (w[0].startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.trim().substring(1));
            return;
        }
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> {
                Player player = server.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
                server.print(player.getName() + " joined the game" + (player.isOp() ? " (op)" : ""));
            }
            case "perm" -> player(w, 1).setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "as" -> {
                String command = line.trim().split("\\s+", 3)[2];
                server.dispatchCommand(player(w, 1), command.startsWith("/") ? command.substring(1) : command);
            }
            case "tab" -> {
                String partial = line.stripLeading().split("\\s+", 3)[2];
                Collection<String> suggestions = server.suggest(player(w, 1), partial.startsWith("/") ? partial.substring(1) : partial);
                server.print(suggestions.isEmpty() ? "No suggestions" : "Suggestions: " + String.join(", ", suggestions));
            }
            case "hold" -> hold(player(w, 1), w);
            case "sneak" -> player(w, 1).setSneaking(w[2].equalsIgnoreCase("on"));
            case "gamemode" -> player(w, 1).setGameMode(org.bukkit.GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "tp" -> player(w, 1).teleport(new Location(world(), num(w[2]), num(w[3]), num(w[4])));
            case "look" -> {
                Player player = player(w, 1);
                if (w[2].equalsIgnoreCase("entity")) player.lookAt(entity(w, 3));
                else player.lookAt(block(w, 2));
            }
            case "use" -> use(player(w, 1), block(w, 2), w.length > 5 ? BlockFace.valueOf(w[5].toUpperCase(Locale.ROOT)) : BlockFace.UP);
            case "placeblock" -> place(player(w, 1), block(w, 2), material(w[5]));
            case "interact" -> interact(player(w, 1), entity(w, 2));
            case "manipulate" -> {
                if (!(entity(w, 2) instanceof ArmorStand stand)) throw new IllegalArgumentException("entity " + w[2] + " is not an armor stand");
                manipulate(player(w, 1), stand);
            }
            case "damage" -> damage(entity(w, 1), w.length > 2 ? num(w[2]) : 5);
            case "click" -> click(player(w, 1), Integer.parseInt(w[2]), w.length > 3 ? w[3].toLowerCase(Locale.ROOT) : "left");
            case "close" -> player(w, 1).closeInventory(InventoryCloseEvent.Reason.PLAYER);
            case "screen" -> screen(player(w, 1));
            case "inv" -> inventory(player(w, 1));
            case "setblock" -> {
                BlockData data = material(w[4]).createBlockData();
                if (w.length > 5) ((Ageable) data).setAge(Integer.parseInt(w[5]));
                block(w, 1).setBlockData(data);
            }
            case "fill" -> fill(w);
            case "block" -> describe(block(w, 1));
            case "summon" -> {
                Entity entity = world().spawnEntity(new Location(world(), num(w[2]), num(w[3]), num(w[4])), EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)));
                server.print("Summoned " + entity.getType() + " #" + entity.getEntityId());
            }
            case "entities" -> entities();
            case "particles" -> {
                Map<Particle, Integer> shown = player(w, 1).shownParticles();
                if (shown.isEmpty()) server.print("No particles shown to " + w[1]);
                shown.forEach((particle, count) -> server.print(particle + " " + count));
            }
            case "unloadchunk" -> server.print(world().unloadChunk(Integer.parseInt(w[1]), Integer.parseInt(w[2])) ? "Chunk unloaded" : "Chunk was not loaded");
            case "loadchunk" -> {
                boolean was = world().isChunkLoaded(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                world().loadChunk(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                server.print(was ? "Chunk was already loaded" : "Chunk loaded");
            }
            default -> server.print("Unknown verb: " + w[0]);
        }
    }

    private Player player(String[] w, int index) {
        Player player = server.getPlayerExact(w[index]);
        if (player == null) throw new IllegalArgumentException("no player named " + w[index] + " is online");
        return player;
    }

    private Entity entity(String[] w, int index) {
        Entity entity = entity(Integer.parseInt(w[index]));
        if (entity == null || entity.isRemoved()) throw new IllegalArgumentException("no entity #" + w[index]);
        return entity;
    }

    private Block block(String[] w, int index) {
        return world().getBlockAt(Integer.parseInt(w[index]), Integer.parseInt(w[index + 1]), Integer.parseInt(w[index + 2]));
    }

    private static double num(String value) { return Double.parseDouble(value); }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("unknown material " + name);
        return material;
    }

    private void hold(Player player, String[] w) {
        if (w[2].matches("\\d")) {
            player.getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            return;
        }
        Material material = material(w[2]);
        if (!material.isItem() && !material.isAir()) throw new IllegalArgumentException(material + " is not an item");
        player.getInventory().setItemInMainHand(material.isAir() ? null : new ItemStack(material, w.length > 3 ? Integer.parseInt(w[3]) : 1));
    }

    /** A right click on the block with the held item; unless cancelled, a held block is placed against the face. */
    private void use(Player player, Block clicked, BlockFace face) {
        ItemStack held = player.getInventory().getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, held.isEmpty() ? null : held, clicked, face, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("use: cancelled");
        } else if (!held.isEmpty() && held.getType().isBlock() && clicked.getRelative(face).getType().isAir()) {
            Material type = held.getType();
            if (place(player, clicked.getRelative(face), type) && player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
                held.setAmount(held.getAmount() - 1);
            }
        } else {
            server.print("use: nothing happened");
        }
    }

    private boolean place(Player player, Block target, Material type) {
        if (!type.isBlock()) throw new IllegalArgumentException(type + " is not a block");
        BlockState replaced = target.getState();
        BlockPlaceEvent event = new BlockPlaceEvent(target, replaced, target.getRelative(BlockFace.DOWN), new ItemStack(type), player, true, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || !event.canBuild()) {
            server.print("placeblock: cancelled");
            return false;
        }
        target.setType(type);
        server.print("Placed " + type + " at " + target.getX() + " " + target.getY() + " " + target.getZ());
        return true;
    }

    /** A right click on the entity, main hand then off hand; on an armor stand the main hand then manipulates it. */
    private void interact(Player player, Entity entity) {
        Vector at = new Vector(0, 1, 0);
        PlayerInteractAtEntityEvent main = new PlayerInteractAtEntityEvent(player, entity, at, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(main);
        server.getPluginManager().callEvent(new PlayerInteractAtEntityEvent(player, entity, at, EquipmentSlot.OFF_HAND));
        if (main.isCancelled()) server.print("interact: cancelled");
        else if (entity instanceof ArmorStand stand && !stand.isRemoved()) manipulate(player, stand);
        else server.print("interact: nothing happened");
    }

    /** Swaps the held item with the armor stand's main-hand item, unless a listener cancels. */
    private void manipulate(Player player, ArmorStand stand) {
        ItemStack held = player.getInventory().getItemInMainHand();
        ItemStack worn = stand.getEquipment().getItemInMainHand();
        PlayerArmorStandManipulateEvent event = new PlayerArmorStandManipulateEvent(player, stand, held.clone(), worn, EquipmentSlot.HAND, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("manipulate: cancelled");
            return;
        }
        stand.getEquipment().setItemInMainHand(held);
        player.getInventory().setItemInMainHand(worn);
        server.print("manipulate: swapped " + describe(held) + " for " + describe(worn));
    }

    private void damage(Entity entity, double amount) {
        if (!(entity instanceof LivingEntity living)) throw new IllegalArgumentException("entity #" + entity.getEntityId() + " is not living");
        double before = living.getHealth();
        if (!living.damage(amount, EntityDamageEvent.DamageCause.ENTITY_ATTACK)) server.print("damage: cancelled");
        else if (living.isDead()) server.print("damage: #" + entity.getEntityId() + " died");
        else server.print("damage: #" + entity.getEntityId() + " health " + before + " -> " + living.getHealth());
    }

    /** A click on a raw slot of the open view; unless cancelled, shift moves the stack across, else it swaps with the cursor. */
    private void click(Player player, int rawSlot, String how) {
        InventoryView view = player.getOpenInventory();
        if (rawSlot < 0 || rawSlot >= view.countSlots()) throw new IllegalArgumentException("no slot " + rawSlot + " in the open view");
        ClickType type = switch (how) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> ClickType.LEFT;
        };
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("click: cancelled");
            return;
        }
        ItemStack current = view.getItem(rawSlot);
        if (type.isShiftClick()) {
            if (current == null) {
                server.print("click: nothing there");
                return;
            }
            Inventory other = view.getInventory(rawSlot) == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            ItemStack left = other.addItem(current.clone()).get(0);
            view.setItem(rawSlot, left);
        } else {
            ItemStack cursor = player.getItemOnCursor();
            view.setItem(rawSlot, cursor.isEmpty() ? null : cursor);
            player.setItemOnCursor(current);
        }
        server.print("click: done");
    }

    private void fill(String[] w) {
        Block a = block(w, 1);
        Block b = block(w, 4);
        Material material = material(w[7]);
        long count = (long) (Math.abs(a.getX() - b.getX()) + 1) * (Math.abs(a.getY() - b.getY()) + 1) * (Math.abs(a.getZ() - b.getZ()) + 1);
        if (count > 32768) throw new IllegalArgumentException("too many blocks (" + count + " > 32768)");
        for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++) {
            for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++) {
                for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++) world().getBlockAt(x, y, z).setType(material);
            }
        }
        server.print("Filled " + count + " blocks with " + material);
    }

    // ------------------------------------------------------------------ printing

    private void screen(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view.getType() == org.bukkit.event.inventory.InventoryType.CRAFTING) {
            server.print(player.getName() + " has no menu open");
            return;
        }
        Inventory top = view.getTopInventory();
        server.print("Screen \"" + view.getTitle() + "\" (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            if (top.getItem(slot) != null) server.print("  " + slot + ": " + describe(top.getItem(slot)));
        }
    }

    private void inventory(Player player) {
        server.print(player.getName() + " holds slot " + player.getInventory().getHeldItemSlot() + ", game mode " + player.getGameMode());
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null) server.print("  " + slot + ": " + describe(item));
        }
        ItemStack off = player.getInventory().getItemInOffHand();
        if (!off.isEmpty()) server.print("  off hand: " + describe(off));
    }

    /** MATERIAL xN "name" | lore line | lore line */
    private static String describe(ItemStack item) {
        if (item == null || item.isEmpty()) return "nothing";
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) text.append(" \"").append(Server.plain(meta.displayName())).append('"');
        if (meta != null && meta.hasLore()) meta.lore().forEach(line -> text.append(" | ").append(Server.plain(line)));
        return text.toString();
    }

    private void describe(Block block) {
        BlockData data = block.getBlockData();
        server.print(block.getX() + " " + block.getY() + " " + block.getZ() + ": " + data.getMaterial()
                + (data instanceof Ageable aged ? " age " + aged.getAge() + "/" + aged.getMaximumAge() : "")
                + (block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4) ? "" : " (chunk unloaded)"));
        if (block.getState() instanceof Container container) {
            Inventory inventory = container.getInventory();
            if (inventory.isEmpty()) server.print("  (empty)");
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                if (inventory.getItem(slot) != null) server.print("  " + slot + ": " + describe(inventory.getItem(slot)));
            }
        }
    }

    private void entities() {
        List<Entity> all = new ArrayList<>(world().allEntities());
        if (all.isEmpty()) server.print("No entities");
        for (Entity entity : all) {
            Location at = entity.getLocation();
            StringBuilder text = new StringBuilder("#" + entity.getEntityId() + " " + entity.getType()
                    + String.format(Locale.ROOT, " at %.1f %.1f %.1f", at.getX(), at.getY(), at.getZ()));
            if (entity instanceof Player player) text.append(" ").append(player.getName());
            if (entity.customName() != null) text.append(" name=\"").append(Server.plain(entity.customName())).append('"');
            if (!entity.getScoreboardTags().isEmpty()) text.append(" tags=").append(entity.getScoreboardTags());
            if (entity instanceof ArmorStand stand && !stand.getEquipment().getHelmet().isEmpty()) text.append(" helmet=").append(stand.getEquipment().getHelmet().getType());
            if (entity instanceof org.bukkit.entity.Sheep sheep && sheep.isSheared()) text.append(" sheared");
            if (entity instanceof org.bukkit.entity.Animals animal && !animal.isAdult()) text.append(" baby");
            if (!entity.isPersistent()) text.append(" (not persistent)");
            if (!entity.isValid()) text.append(" (in an unloaded chunk)");
            server.print(text.toString());
        }
    }
}
