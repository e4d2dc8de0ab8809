package net.lorletix.minions.core.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.minions.MinionsCore;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A chest menu shown to one player. The menu is the holder of its own inventory,
 * so {@link MenuManager} finds it from a click and hands the click to the handler
 * set on that slot.
 */
public abstract class Menu implements InventoryHolder {

    protected final MinionsCore core;
    protected final Player viewer;
    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();
    private Inventory inventory;
    private Menu parent;

    protected Menu(MinionsCore core, Player viewer) {
        this.core = core;
        this.viewer = viewer;
    }

    protected abstract Component title();

    protected abstract int rows();

    /** Draws every slot; called on open and on each refresh. */
    protected abstract void build();

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, title());
        handlers.clear();
        build();
        viewer.openInventory(inventory);
    }

    public void close() {
        viewer.closeInventory();
    }

    /** Clears and draws again in the same inventory, so the viewer keeps the menu open. */
    public void refresh() {
        inventory.clear();
        handlers.clear();
        build();
    }

    /** The menu {@link #back()} returns to. */
    public Menu parent(Menu parent) {
        this.parent = parent;
        return this;
    }

    /** Opens the parent again, or closes when there is none. */
    public void back() {
        if (parent != null) {
            parent.open();
        } else {
            close();
        }
    }

    protected void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> handler) {
        inventory.setItem(slot, item);
        if (handler == null) {
            handlers.remove(slot);
        } else {
            handlers.put(slot, handler);
        }
    }

    protected void fillEmpty(ItemStack filler) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack current = inventory.getItem(slot);
            if (current == null || current.getType() == Material.AIR) inventory.setItem(slot, filler);
        }
    }

    protected void click() {
        viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 0.5F, 1.0F);
    }

    protected void error() {
        viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.5F, 0.8F);
    }

    protected void success() {
        viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6F, 1.4F);
    }

    /** Runs the handler of the clicked slot, if it has one. */
    void handle(InventoryClickEvent event) {
        Consumer<InventoryClickEvent> handler = handlers.get(event.getRawSlot());
        if (handler != null) handler.accept(event);
    }
}
