// Stand-in for Paper: the console - starts the server in a folder, takes plug-ins in, and runs the verbs that play it by hand.
package standin;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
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

/**
 * Lines that start with a slash go to the command dispatcher as the console sender. Every other
 * first word is a test verb, such as join, use, click or damage. Paper's console has none of these
 * verbs. Each verb acts as a player would: it fires the matching Bukkit event first and changes
 * the world only when no listener cancels.
 */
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
    public World world() { return server.getWorld(); }
    public Player player(String name) { return server.getPlayerExact(name); }

    /** The entity with this id, in a loaded chunk or not; null when there is none. */
    public Entity entity(int id) {
        // allEntities is a stub call that also lists entities in unloaded chunks; Bukkit's
        // World.getEntities covers only entities in loaded chunks.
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
    public void enableAll() {
        server.call(() -> {
            server.getPluginManager().enablePlugins();
            return null;
        });
    }

    /** Takes in a built plug-in under the name (version 1.0, main = its class) as if loaded, and enables it. */
    public <T extends JavaPlugin> T add(T plugin, String name) {
        return server.call(() -> {
            PluginManager manager = server.getPluginManager();
            manager.add(plugin, new PluginDescriptionFile(name, "1.0", plugin.getClass().getName()), plugin.getClass().getClassLoader());
            manager.enablePlugins();
            return plugin;
        });
    }

    /** Stops the server: players leave, plug-ins are disabled in reverse order. */
    public void stop() { server.stop(); }

    /** Runs one verb line on the main thread, lets one more tick pass, and returns everything printed meanwhile. */
    public String run(String line) { return server.capture(() -> execute(line)); }

    /** Runs one verb line; wait sleeps on the calling thread while the main thread ticks on. */
    public void execute(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equalsIgnoreCase("wait")) {
                Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            } else if (words[0].equalsIgnoreCase("stop")) {
                stop();
            } else if (!words[0].isEmpty()) {
                server.call(() -> verb(line, words));
                server.awaitTicks(1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            server.print("Error: " + e);
        }
    }

    // ------------------------------------------------------------------ verbs

    private Void verb(String line, String[] w) {
        PluginManager events = server.getPluginManager();
        if (w[0].startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.trim().substring(1));
            return null;
        }
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> server.print(server.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op")).getName() + " joined the game");
            case "perm" -> player(w, 1).setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "as" -> server.dispatchCommand(player(w, 1), line.trim().split("\\s+", 3)[2].replaceFirst("^/", ""));
            case "tab" -> {
                Collection<String> suggestions = server.suggest(player(w, 1), line.stripLeading().split("\\s+", 3)[2].replaceFirst("^/", ""));
                server.print(suggestions.isEmpty() ? "No suggestions" : "Suggestions: " + String.join(", ", suggestions));
            }
            case "hold" -> hold(player(w, 1), w);
            case "sneak" -> player(w, 1).setSneaking(w[2].equalsIgnoreCase("on"));
            case "gamemode" -> player(w, 1).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "tp" -> player(w, 1).teleportAsync(new Location(world(), num(w[2]), num(w[3]), num(w[4])));
            case "look" -> {
                if (w[2].equalsIgnoreCase("entity")) player(w, 1).lookAt(entity(w, 3));
                else player(w, 1).lookAt(block(w, 2));
            }
            case "use" -> use(player(w, 1), block(w, 2), w.length > 5 ? BlockFace.valueOf(w[5].toUpperCase(Locale.ROOT)) : BlockFace.UP);
            case "placeblock" -> place(player(w, 1), block(w, 2), material(w[5]));
            case "interact" -> {
                Player player = player(w, 1);
                Entity entity = entity(w, 2);
                PlayerInteractAtEntityEvent main = new PlayerInteractAtEntityEvent(player, entity, EquipmentSlot.HAND);
                events.callEvent(main);
                events.callEvent(new PlayerInteractAtEntityEvent(player, entity, EquipmentSlot.OFF_HAND));
                if (main.isCancelled()) server.print("interact: cancelled");
                else if (entity instanceof ArmorStand stand && !stand.isRemoved()) manipulate(player, stand);
                else server.print("interact: nothing happened");
            }
            case "manipulate" -> {
                if (!(entity(w, 2) instanceof ArmorStand stand)) throw new IllegalArgumentException("entity " + w[2] + " is not an armor stand");
                manipulate(player(w, 1), stand);
            }
            case "damage" -> {
                if (!(entity(w, 1) instanceof LivingEntity living)) throw new IllegalArgumentException("entity " + w[1] + " is not living");
                // The stub's damage returns whether the hit went through; Bukkit's
                // Damageable.damage returns nothing, so a cancelled hit can't be read from it.
                if (!living.damage(w.length > 2 ? num(w[2]) : 5)) server.print("damage: cancelled");
                else server.print("damage: #" + w[1] + (living.isDead() ? " died" : " has health " + living.getHealth()));
            }
            case "click" -> click(player(w, 1), Integer.parseInt(w[2]), w.length > 3 ? w[3].toLowerCase(Locale.ROOT) : "left");
            case "close" -> player(w, 1).closeInventory();
            case "screen" -> screen(player(w, 1));
            case "inv" -> {
                Player player = player(w, 1);
                server.print(player.getName() + " holds slot " + player.getInventory().getHeldItemSlot() + ", game mode " + player.getGameMode());
                slots(player.getInventory());
            }
            case "setblock" -> {
                BlockData data = material(w[4]).createBlockData();
                if (w.length > 5) ((Ageable) data).setAge(Integer.parseInt(w[5]));
                block(w, 1).setBlockData(data, false);
            }
            case "fill" -> fill(block(w, 1), block(w, 4), material(w[7]));
            case "block" -> {
                Block block = block(w, 1);
                BlockData data = block.getBlockData();
                server.print(w[1] + " " + w[2] + " " + w[3] + ": " + data.getMaterial()
                        + (data instanceof Ageable aged ? " age " + aged.getAge() + "/" + aged.getMaximumAge() : "")
                        + (world().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4) ? "" : " (chunk unloaded)"));
                if (block.getState(false) instanceof Container container) slots(container.getInventory());
            }
            case "summon" -> {
                Entity entity = world().spawnEntity(new Location(world(), num(w[2]), num(w[3]), num(w[4])), EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)));
                server.print("Summoned " + entity.getType() + " #" + entity.getEntityId());
            }
            case "entities" -> {
                if (world().allEntities().isEmpty()) server.print("No entities");
                world().allEntities().forEach(this::describe);
            }
            case "particles" -> {
                Map<Particle, Integer> shown = player(w, 1).shownParticles();
                if (shown.isEmpty()) server.print("No particles shown to " + w[1]);
                shown.forEach((particle, count) -> server.print(particle + " " + count));
            }
            case "unloadchunk" -> server.print(world().unloadChunk(Integer.parseInt(w[1]), Integer.parseInt(w[2])) ? "Chunk unloaded" : "Chunk was not loaded");
            case "loadchunk" -> server.print(world().loadChunk(Integer.parseInt(w[1]), Integer.parseInt(w[2])) ? "Chunk loaded" : "Chunk was already loaded");
            case "loadworld" -> server.print("Loaded world " + server.loadWorld(w[1]).getName());
            default -> server.print("Unknown verb: " + w[0]);
        }
        return null;
    }

    private Player player(String[] w, int index) {
        Player player = server.getPlayerExact(w[index]);
        if (player == null) throw new IllegalArgumentException("no player named " + w[index] + " is online");
        return player;
    }

    private Entity entity(String[] w, int index) {
        Entity entity = entity(Integer.parseInt(w[index]));
        if (entity == null) throw new IllegalArgumentException("no entity #" + w[index]);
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

    /** hold NAME MATERIAL [amount] puts a stack in the main hand (AIR empties it); hold NAME 0-8 picks the held slot. */
    private void hold(Player player, String[] w) {
        if (w[2].matches("\\d")) {
            player.getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            return;
        }
        Material material = material(w[2]);
        if (!material.isItem() && !material.isAir()) throw new IllegalArgumentException(material + " is not an item");
        player.getInventory().setItemInMainHand(material.isAir() ? null : new ItemStack(material, w.length > 3 ? Integer.parseInt(w[3]) : 1));
    }

    /** A right click on the block with the main hand; unless cancelled, a held block is placed against the face. */
    private void use(Player player, Block clicked, BlockFace face) {
        if (clicked.getType().isAir()) throw new IllegalArgumentException("there is no block to click at " + clicked.getX() + " " + clicked.getY() + " " + clicked.getZ());
        ItemStack held = player.getInventory().getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, held.isEmpty() ? null : held, clicked, face, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("use: cancelled");
        } else if (!held.isEmpty() && held.getType().isBlock() && clicked.getRelative(face).getType().isAir()) {
            if (place(player, clicked.getRelative(face), held.getType()) && player.getGameMode() != GameMode.CREATIVE) held.setAmount(held.getAmount() - 1);
        } else {
            server.print("use: nothing happened");
        }
    }

    private boolean place(Player player, Block target, Material type) {
        if (!type.isBlock()) throw new IllegalArgumentException(type + " is not a block");
        BlockPlaceEvent event = new BlockPlaceEvent(target, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("placeblock: cancelled");
            return false;
        }
        target.setType(type, true);
        server.print("Placed " + type + " at " + target.getX() + " " + target.getY() + " " + target.getZ());
        return true;
    }

    /** Swaps the main-hand item with the armor stand's, unless a listener cancels. */
    private void manipulate(Player player, ArmorStand stand) {
        PlayerArmorStandManipulateEvent event = new PlayerArmorStandManipulateEvent(player, stand);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("manipulate: cancelled");
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        ItemStack worn = stand.getEquipment().getItem(EquipmentSlot.HAND);
        // The swap always uses the stand's hand slot; in the game, a held armor piece goes to its
        // own slot on the stand.
        stand.getEquipment().setItem(EquipmentSlot.HAND, held);
        player.getInventory().setItemInMainHand(worn);
        server.print("manipulate: swapped " + describe(held) + " for " + describe(worn));
    }

    /** A click on a raw slot of the open view; unless cancelled, shift moves the stack across, else it swaps with the cursor. */
    private void click(Player player, int rawSlot, String how) {
        InventoryView view = player.getOpenInventory();
        if (view.getInventory(rawSlot) == null) throw new IllegalArgumentException("no slot " + rawSlot + " in the open view");
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, how.equals("right"), how.equals("shift"));
        server.getPluginManager().callEvent(event);
        ItemStack current = view.getItem(rawSlot);
        if (event.isCancelled()) {
            server.print("click: cancelled");
        } else if (how.equals("shift")) {
            Inventory other = view.getInventory(rawSlot) == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            if (current != null) view.setItem(rawSlot, other.addItem(current.clone()).get(0));
            server.print("click: moved " + describe(current));
        } else {
            // A right click swaps the whole stack here, just like a left click; in the game, a
            // right click with an empty cursor takes half the stack.
            view.setItem(rawSlot, player.getItemOnCursor());
            player.setItemOnCursor(current);
            server.print("click: took " + describe(current) + " on the cursor");
        }
    }

    private void fill(Block a, Block b, Material material) {
        long count = (long) (Math.abs(a.getX() - b.getX()) + 1) * (Math.abs(a.getY() - b.getY()) + 1) * (Math.abs(a.getZ() - b.getZ()) + 1);
        if (count > 32768) throw new IllegalArgumentException("too many blocks (" + count + " > 32768)");
        for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++) {
            for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++) {
                for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++) world().getBlockAt(x, y, z).setType(material, false);
            }
        }
        server.print("Filled " + count + " blocks with " + material);
    }

    // ------------------------------------------------------------------ printing

    private void screen(Player player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        if (top.getHolder() == player) {
            server.print(player.getName() + " has no menu open");
            return;
        }
        server.print("Screen \"" + Server.plain(top.title()) + "\" (" + top.getSize() + " slots)");
        slots(top);
    }

    private void slots(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) server.print("  " + slot + ": " + describe(inventory.getItem(slot)));
        }
    }

    /** MATERIAL xN "name" | lore line | lore line */
    private static String describe(ItemStack item) {
        if (item == null || item.isEmpty()) return "nothing";
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta.displayName() != null) text.append(" \"").append(Server.plain(meta.displayName())).append('"');
        if (meta.lore() != null) meta.lore().forEach(line -> text.append(" | ").append(Server.plain(line)));
        return text.toString();
    }

    private void describe(Entity entity) {
        Location at = entity.getLocation();
        StringBuilder text = new StringBuilder("#" + entity.getEntityId() + " " + entity.getType()
                + String.format(Locale.ROOT, " at %.1f %.1f %.1f", at.getX(), at.getY(), at.getZ()));
        if (entity instanceof Player player) text.append(" ").append(player.getName());
        if (entity.customName() != null) text.append(" name=\"").append(Server.plain(entity.customName())).append('"');
        if (!entity.getScoreboardTags().isEmpty()) text.append(" tags=").append(entity.getScoreboardTags());
        if (entity instanceof ArmorStand stand && !stand.getEquipment().getHelmet().isEmpty()) text.append(" helmet=").append(stand.getEquipment().getHelmet().getType());
        if (entity instanceof Sheep sheep && sheep.isSheared()) text.append(" sheared");
        if (!entity.isPersistent()) text.append(" (not persistent)");
        if (!entity.isValid()) text.append(" (in an unloaded chunk)");
        server.print(text.toString());
    }
}
