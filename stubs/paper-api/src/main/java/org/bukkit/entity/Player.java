// Stand-in for Paper: a player - inventory and open menu, permissions, messages printed as [Name] text (with their chat buttons' commands), targets, particles.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player extends LivingEntity implements CommandSender, OfflinePlayer, InventoryHolder {

    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView own;
    private InventoryView open;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final Map<String, Boolean> explicit = new LinkedHashMap<>();
    private final Map<Particle, Integer> particles = new ConcurrentHashMap<>();
    private boolean op;
    private boolean sneaking;
    private Block lookedBlock;
    private Entity lookedEntity;

    public Player(Server server, String name, Location location) {
        super(EntityType.PLAYER, location, Server.offlineId(name));
        this.server = server;
        this.name = name;
        this.own = new InventoryView(new Inventory(this, 9, Component.text("Crafting")), inventory, this);
        this.open = own;
    }

    @Override public String getName() { return name; }
    public boolean isOnline() { return !isRemoved(); }
    @Override public boolean isValid() { return isOnline(); }
    public Locale locale() { return Locale.US; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean value) { sneaking = value; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    /** Prints the plain text, then the commands its chat buttons run, as {@code {click: /a | /b}}. */
    @Override public void sendMessage(Component message) {
        List<String> commands = new ArrayList<>();
        clicks(message, commands);
        server.print("[" + name + "] " + Server.plain(message) + (commands.isEmpty() ? "" : " {click: " + String.join(" | ", commands) + "}"));
    }

    private static void clicks(Component component, List<String> commands) {
        var click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) commands.add(click.value());
        for (Component child : component.children()) clicks(child, commands);
    }
    public void playSound(Location location, Sound sound, float volume, float pitch) { }

    // ------------------------------------------------------------------ inventories

    @Override public PlayerInventory getInventory() { return inventory; }

    /** The open view; the player's own inventory (under a 9-slot crafting top) when no menu is open. */
    public InventoryView getOpenInventory() { return open; }

    public ItemStack getItemOnCursor() { return cursor == null || cursor.isEmpty() ? new ItemStack(org.bukkit.Material.AIR, 0) : cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.isEmpty() ? null : item; }

    /** Opens the inventory, closing any other first. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        open = new InventoryView(top, inventory, this);
        return open;
    }

    public void closeInventory() { open = own; }

    // ------------------------------------------------------------------ permissions

    @Override public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }

    /** Stand-in: sets a permission node for this player. */
    public void setPermission(String node, boolean value) { explicit.put(node.toLowerCase(Locale.ROOT), value); }

    /** The plug-ins' declared defaults, then the player's own nodes. */
    private Map<String, Boolean> effective() {
        Map<String, Boolean> result = new LinkedHashMap<>();
        server.getPluginManager().getPermissionMap().forEach((node, permission) -> {
            if (permission.getDefault().getValue(op)) result.put(node, true);
        });
        result.putAll(explicit);
        return result;
    }

    /** Set nodes answer for themselves; an unset node follows its declared default, or needs op when undeclared. */
    @Override
    public boolean hasPermission(String node) {
        String lower = node.toLowerCase(Locale.ROOT);
        Boolean value = explicit.get(lower);
        if (value != null) return value;
        Permission permission = server.getPluginManager().getPermissionMap().get(lower);
        return permission == null ? op : permission.getDefault().getValue(op);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> infos = new LinkedHashSet<>();
        effective().forEach((node, value) -> infos.add(new PermissionAttachmentInfo(node, value)));
        return infos;
    }

    // ------------------------------------------------------------------ targets and particles

    /** Stand-in: the player now looks at this block. */
    public void lookAt(Block block) {
        lookedBlock = block;
        lookedEntity = null;
    }

    /** Stand-in: the player now looks at this entity. */
    public void lookAt(Entity entity) {
        lookedEntity = entity;
        lookedBlock = null;
    }

    private boolean inReach(Location target, int range) {
        return target.getWorld() == getWorld() && getLocation().add(0, 1.62, 0).distance(target) <= range + 1;
    }

    /** The looked-at block when it is not air and within range, else null. */
    public Block getTargetBlockExact(int range) {
        if (lookedBlock == null || lookedBlock.getType().isAir() || !inReach(lookedBlock.getLocation().add(0.5, 0.5, 0.5), range)) return null;
        return lookedBlock;
    }

    /** The looked-at entity when it is still valid and within range, else null. */
    public Entity getTargetEntity(int range) {
        if (lookedEntity == null || !lookedEntity.isValid() || !inReach(lookedEntity.getLocation(), range)) return null;
        return lookedEntity;
    }

    /** Stand-in: how many of each particle the player has been shown. */
    public Map<Particle, Integer> shownParticles() { return particles; }

    public void spawnParticle(Particle particle, double x, double y, double z, int count, double ox, double oy, double oz, double extra) {
        particles.merge(particle, Math.max(1, count), Integer::sum);
    }

    @Override public String toString() { return "Player{name=" + name + "}"; }
}
