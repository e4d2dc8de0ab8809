package net.lorletix.minions.minion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.work.Yield;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Routes a yield to wherever this minion is configured to send it, in priority order:
 *
 * <ol>
 *   <li>its <b>void chest</b>, which sells at once;</li>
 *   <li><b>direct selling</b>, when it is switched on;</li>
 *   <li>the <b>linked minion</b>, or else the <b>inventory of the linked chest</b>;</li>
 *   <li><b>its own storage</b>.</li>
 * </ol>
 *
 * <p>Anything that still does not fit after every step is reported as overflow.
 */
public final class Deposit {

    private final MinionsCore core;

    /** The outcome of one delivery, for the report. */
    public record Result(int stored, double earned, boolean full) {
        public boolean any() { return stored > 0 || earned > 0; }
    }

    public Deposit(MinionsCore core) {
        this.core = core;
    }

    /**
     * Spreads {@code yield} across the destinations above.
     *
     * @param live {@code true} for a real awakening; {@code false} skips the void chest and the
     *             linked chest or minion.
     * @return what actually moved, and whether anything is still loose.
     */
    public Result deliver(MinionData data, Yield yield, boolean live) {
        // A null or empty yield touches nothing and reports no overflow.
        if (yield == null || yield.isEmpty()) return new Result(0, 0, false);

        /* Copied, because every step drains the map. */
        Map<String, Integer> left = new HashMap<>(yield.items());
        double earned = 0;
        int stored = 0;

        // The void chest is tried only on a live run, only when a chest is linked and only when
        // that chest is flagged as a void chest.
        if (live && data.chest() != null && data.sellChest()) {
            // Entries the void chest fully takes are removed from the map; the rest stay loose for
            // the next steps.
            earned += intoVoidChest(data, left);
        }
        /* Automatic selling. Items that fail to sell stay loose and fall through to the steps
         * below. */
        if (!left.isEmpty() && data.selling()) {
            earned += sellDirectly(data, left);
        }
        // A void chest link skips this step, so whatever it refused goes straight to the minion's
        // own storage.
        if (live && !left.isEmpty() && data.chest() != null && !data.sellChest()) {
            // A minion link is stored as a chest position, so a minion found at that position
            // means the output goes to its storage.
            MinionData neighbour = core.minions().at(data.chest());
            // A minion found at its own position is not a target; that case falls through to the
            // chest.
            if (neighbour != null && neighbour != data) {
                stored += intoMinion(neighbour, left);
            } else {
                stored += intoChest(data, left);
            }
        }
        if (!left.isEmpty()) {
            stored += intoStorage(data, left);
        }
        // Full is true only if something is still left after the minion's own storage.
        return new Result(stored, earned, !left.isEmpty());
    }

    private double intoVoidChest(MinionData data, Map<String, Integer> left) {
        Location chest = data.chest().location();
        // With no location or an unloaded chunk, nothing sells and every entry stays loose.
        if (chest == null || !data.chest().loaded()) return 0;

        double earned = 0;
        var it = left.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> e = it.next();
            List<ItemStack> stacks = Items.stacks(core, e.getKey(), e.getValue());
            // A key that resolves to no item is dropped here; it is neither stored nor counted as
            // overflow.
            if (stacks.isEmpty()) { it.remove(); continue; }

            int taken = 0;
            for (ItemStack stack : stacks) {
                int amount = stack.getAmount();
                double paid = core.voidChests().sellInto(data.owner(), chest, stack);
                // A negative payment means the void chest refused the stack; what it has not taken
                // stays in the map.
                if (paid < 0) break;
                earned += paid;
                taken += amount;
            }
            if (taken >= e.getValue()) it.remove();
            else e.setValue(e.getValue() - taken);
        }
        return earned;
    }

    /**
     * Sells the loose items through the economy and books the proceeds to the minion's owner.
     * An item that earns nothing stays loose.
     */
    private double sellDirectly(MinionData data, Map<String, Integer> left) {
        // Any of these three gates returns 0 and leaves every entry loose.
        if (!core.settings().autoSell()) return 0;
        if (!core.license().feature("Vendita automatica del raccolto", core.license().limits().autoSell())) return 0;
        if (!core.economy().available()) return 0;

        double earned = 0;
        var it = left.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> e = it.next();
            List<ItemStack> stacks = Items.stacks(core, e.getKey(), e.getValue());
            if (stacks.isEmpty()) { it.remove(); continue; }

            double paid = 0;
            for (ItemStack stack : stacks) {
                paid += core.economy().sellFor(data.owner(), stack, "minion");
            }
            // The entry keeps its full amount.
            if (paid <= 0) continue;          /* unsellable — keep it for the storage */
            earned += paid;
            it.remove();
        }
        return earned;
    }

    /**
     * Hands material straight to a linked minion's storage.
     */
    private int intoMinion(MinionData target, Map<String, Integer> left) {
        Storage storage = target.storage();
        int moved = 0;
        var it = left.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> e = it.next();
            // The storage returns the part it could not take. For example, offering 64 with 10
            // rejected moves 54 and leaves 10 loose.
            int rejected = storage.add(e.getKey(), e.getValue());
            moved += e.getValue() - rejected;
            if (rejected <= 0) { it.remove(); continue; }
            e.setValue(rejected);
        }
        // The target is marked dirty only when something actually arrived.
        if (moved > 0) {
            core.minions().markDirty(target);
            /* The recipient had nothing to do; it has something now, so wake it. */
            if ("stop.nothing-to-do".equals(target.stopReason())) {
                target.stopReason(null);
                core.queue().reschedule(target, System.currentTimeMillis());
            }
        }
        return moved;
    }

    private int intoChest(MinionData data, Map<String, Integer> left) {
        Inventory inv = inventoryAt(data.chest());
        // The map is left untouched here, so the storage step receives everything.
        if (inv == null) {
            // An unloaded chest is still linked: the storage takes the output meanwhile.
            if (!data.chest().loaded()) return 0;
            /* A linked position that is no longer a container: unlink, and let the storage
             * take the output. */
            data.chest(null, false);
            core.minions().markDirty(data);
            return 0;
        }

        int moved = 0;
        var it = left.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> e = it.next();
            List<ItemStack> stacks = Items.stacks(core, e.getKey(), e.getValue());
            if (stacks.isEmpty()) { it.remove(); continue; }

            int rejected = 0;
            for (ItemStack stack : stacks) {
                Map<Integer, ItemStack> leftStack = inv.addItem(stack);
                for (ItemStack r : leftStack.values()) rejected += r.getAmount();
            }
            int accepted = e.getValue() - rejected;
            // The clamp keeps a rejected count above the offered amount from making the total
            // negative.
            moved += Math.max(0, accepted);
            if (rejected <= 0) { it.remove(); continue; }
            e.setValue(rejected);
        }
        return moved;
    }

    private Inventory inventoryAt(BlockPos pos) {
        if (pos == null || !pos.loaded()) return null;
        Block block = pos.block();
        if (block == null) return null;
        BlockState state = block.getState(false);
        return state instanceof Container c ? c.getInventory() : null;
    }

    private int intoStorage(MinionData data, Map<String, Integer> left) {
        Storage storage = data.storage();
        int stored = 0;
        var it = left.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> e = it.next();
            int before = e.getValue();
            int rejected = storage.add(e.getKey(), before);
            stored += before - rejected;
            if (rejected <= 0) { it.remove(); continue; }
            e.setValue(rejected);
        }
        return stored;
    }

    /** Looks for a container near the minion and links it, when the option is on. */
    public boolean autoLink(MinionData data) {
        // Runs only when no chest is linked yet and the option is on.
        if (data.chest() != null || !core.settings().autoLinkChest()) return false;
        World world = data.position().bukkitWorld();
        if (world == null || !data.position().loaded()) return false;

        int radius = core.settings().chestLinkRadius();
        BlockPos origin = data.position();
        // Rings grow outward by the larger of the x and z distances, so the first container found
        // is one of the nearest. A radius below 1 scans nothing.
        for (int ring = 1; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only the outline of each ring is visited, because smaller rings already
                    // covered the inside. Ring r has 8r cells, so ring 2 has 16.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    // Each cell is checked on a band five blocks high, centred on the minion.
                    for (int dy = -2; dy <= 2; dy++) {
                        Block block = world.getBlockAt(origin.x() + dx, origin.y() + dy, origin.z() + dz);
                        if (!(block.getState(false) instanceof Container)) continue;
                        BlockPos pos = BlockPos.of(block);
                        data.chest(pos, core.voidChests().isSellChest(block.getLocation()));
                        /* A void chest is selling; an ordinary one stores. */
                        if (data.sellChest()) data.selling(true);
                        core.minions().markDirty(data);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Links an explicit container. */
    public boolean link(MinionData data, Block block) {
        if (block == null || !(block.getState(false) instanceof Container)) return false;
        data.chest(BlockPos.of(block), core.voidChests().isSellChest(block.getLocation()));
        if (data.sellChest()) data.selling(true);
        core.minions().markDirty(data);
        return true;
    }

    /**
     * Links {@code data} to another minion, so its output flows straight into that one's storage.
     * The target is stored as the chest link; delivery resolves it back to a minion.
     */
    public boolean linkMinion(MinionData data, MinionData target) {
        // The target is refused when it is the same object or has the same id.
        if (target == null || target == data || target.id().equals(data.id())) return false;
        // The false flag keeps a minion link from ever being treated as a void chest.
        data.chest(target.position(), false);
        core.minions().markDirty(data);
        return true;
    }

}
