/*
 * Moves a minion between its placed state and a portable ItemStack. build renders a lore summary
 * and writes the type id, level, XP, fuel, encoded storage, produced count and selling flag into
 * the item meta's PersistentDataContainer, each under its own plugin-namespaced key. create builds
 * an item with zeroed state, while from copies the values of a live MinionData. The typeOf,
 * levelOf and other readers pull each value back with a default when it is missing, and they apply
 * the same floors build writes, so a round trip keeps the values consistent.
 */
package net.lorletix.minions.minion;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.core.gui.ItemBuilder;
import net.lorletix.minions.work.JobDefinition;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Il minion in forma di item: i dati del minion sono embeddati sotto forma di
 * PersistentDataContainer (NamespacedKey del plugin).
 *
 * E' come si conserva e si sposta il minion: lo rimetti nell'inventario e
 * porta con se' livello, XP, carburante e storage interno.
 */
public final class MinionItem {

    private final MinionsCore core;

    /**
     * Each stored value has its own key, so renaming a key string makes items already carrying the
     * old name read back as defaults.
     */
    private final NamespacedKey keyType;
    private final NamespacedKey keyLevel;
    private final NamespacedKey keyXp;
    private final NamespacedKey keyFuel;
    private final NamespacedKey keyStorage;
    private final NamespacedKey keyProduced;
    private final NamespacedKey keySelling;

    public MinionItem(MinionsCore core, Plugin plugin) {
        this.core = core;
        this.keyType = new NamespacedKey(plugin, "minion_type");
        this.keyLevel = new NamespacedKey(plugin, "minion_level");
        this.keyXp = new NamespacedKey(plugin, "minion_xp");
        this.keyFuel = new NamespacedKey(plugin, "minion_fuel");
        this.keyStorage = new NamespacedKey(plugin, "minion_storage");
        this.keyProduced = new NamespacedKey(plugin, "minion_produced");
        this.keySelling = new NamespacedKey(plugin, "minion_selling");
    }

    // --------------------------------------------------------- CREAZIONE

    /** Item "nuovo" di un tipo al livello richiesto. */
    public ItemStack create(JobDefinition job, int level) {
        // A new item has zero XP, fuel and produced count, empty storage and selling off; the
        // level is still raised to at least 1 inside build.
        return build(job, level, 0L, 0L, "", 0L, false);
    }

    /** Item portatile che racchiude lo stato corrente di un minion piazzato. */
    public ItemStack from(MinionData data, JobDefinition job) {
        return build(job, data.level(), data.xp(), data.fuel(), data.storage().encode(),
                data.produced(), data.selling());
    }

    private ItemStack build(JobDefinition job, int level, long xp, long fuel,
                            String storage, long produced, boolean selling) {
        // With no icon on the job the item falls back to a player head.
        Material mat = job.icon() == null ? Material.PLAYER_HEAD : job.icon();

        List<Component> lore = new ArrayList<>();
        lore.add(core.messages().render(null, "item.lore.level", "level", String.valueOf(level)));
        // Storage is decoded only to show its total in the lore, and the storage line appears only
        // when that total is positive.
        Storage st = Storage.decode(storage, Integer.MAX_VALUE);
        if (st.total() > 0) {
            lore.add(core.messages().render(null, "item.lore.storage", "amount", String.valueOf(st.total())));
        }
        if (fuel > 0) {
            lore.add(core.messages().render(null, "item.lore.fuel",
                    "time", core.messages().duration(null, fuel)));
        }
        if (produced > 0) {
            lore.add(core.messages().render(null, "item.lore.produced", "amount", String.valueOf(produced)));
        }
        // An empty component separates the stats lines from the closing hint line.
        lore.add(Component.empty());
        lore.add(core.messages().render(null, "item.lore.hint"));

        ItemStack item = ItemBuilder.of(mat)
                .name(core.messages().parse(job.displayName()))
                .lore(lore)
                .hideAll()
                .build();

        ItemMeta meta = item.getItemMeta();
        // Without meta the item keeps its name and lore but gets no data, so typeOf returns null
        // and isMinion treats it as an ordinary item.
        if (meta == null) return item;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(keyType, PersistentDataType.STRING, job.id());
        // Floors match the readers: a level of 0 is written as 1 and read back as 1, and a
        // negative XP, fuel or produced value is written as 0.
        pdc.set(keyLevel, PersistentDataType.INTEGER, Math.max(1, level));
        pdc.set(keyXp, PersistentDataType.LONG, Math.max(0L, xp));
        pdc.set(keyFuel, PersistentDataType.LONG, Math.max(0L, fuel));
        // A null storage is written as the empty string, the same value storageOf returns when the
        // key is absent.
        pdc.set(keyStorage, PersistentDataType.STRING, storage == null ? "" : storage);
        pdc.set(keyProduced, PersistentDataType.LONG, Math.max(0L, produced));
        // The flag is stored as a byte of 1 or 0, and sellingOf counts any nonzero byte as true.
        pdc.set(keySelling, PersistentDataType.BYTE, (byte) (selling ? 1 : 0));
        // getItemMeta hands back a copy, so the data reaches the item only once the meta is set
        // back.
        item.setItemMeta(meta);
        return item;
    }

    // --------------------------------------------------------- LETTURA

    public boolean isMinion(ItemStack item) {
        return typeOf(item) != null;
    }

    /** L'id del tipo, o null se l'item non e' un minion. */
    public String typeOf(ItemStack item) {
        PersistentDataContainer pdc = container(item);
        if (pdc == null) return null;
        String type = pdc.get(keyType, PersistentDataType.STRING);
        // A blank type id counts the same as a missing one, so such an item is not a minion.
        return type == null || type.isBlank() ? null : type;
    }

    public int levelOf(ItemStack item) {
        PersistentDataContainer pdc = container(item);
        if (pdc == null) return 1;
        Integer level = pdc.get(keyLevel, PersistentDataType.INTEGER);
        // A missing level reads as 1, and a stored value below 1 is raised to 1.
        return level == null ? 1 : Math.max(1, level);
    }

    public long xpOf(ItemStack item) {
        return longOf(item, keyXp);
    }

    public long fuelOf(ItemStack item) {
        return longOf(item, keyFuel);
    }

    public long producedOf(ItemStack item) {
        return longOf(item, keyProduced);
    }

    public boolean sellingOf(ItemStack item) {
        PersistentDataContainer pdc = container(item);
        if (pdc == null) return false;
        Byte value = pdc.get(keySelling, PersistentDataType.BYTE);
        return value != null && value != 0;
    }

    public String storageOf(ItemStack item) {
        PersistentDataContainer pdc = container(item);
        if (pdc == null) return "";
        String raw = pdc.get(keyStorage, PersistentDataType.STRING);
        return raw == null ? "" : raw;
    }

    private long longOf(ItemStack item, NamespacedKey key) {
        PersistentDataContainer pdc = container(item);
        if (pdc == null) return 0L;
        Long value = pdc.get(key, PersistentDataType.LONG);
        // Shared by the XP, fuel and produced readers: a missing value gives 0 and a negative
        // stored value is raised to 0.
        return value == null ? 0L : Math.max(0L, value);
    }

    private PersistentDataContainer container(ItemStack item) {
        // Null or AIR items yield no container, so every reader falls back to its default.
        if (item == null || item.getType() == Material.AIR) return null;
        ItemMeta meta = item.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer();
    }
}
