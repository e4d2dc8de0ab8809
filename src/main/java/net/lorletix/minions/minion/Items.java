package net.lorletix.minions.minion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.integration.CustomizerBridge;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Turns item keys into stacks and into readable names.
 */
public final class Items {

    private Items() {}

    /** Stacks holding {@code amount} of {@code key}, or none when the key resolves to no item. */
    public static List<ItemStack> stacks(MinionsCore core, String key, int amount) {
        List<ItemStack> out = new ArrayList<>();
        // Zero or a negative amount yields an empty list.
        if (amount <= 0) return out;

        ItemStack single = single(core, key);
        if (single == null) return out;

        /* Split respecting the item's own stack limit. */
        int cap = Math.max(1, single.getMaxStackSize());
        int left = amount;
        while (left > 0) {
            ItemStack s = single.clone();
            int take = Math.min(cap, left);
            s.setAmount(take);
            out.add(s);
            left -= take;
        }
        return out;
    }

    /** Stacks for every kind held at once — one yield's worth. */
    public static List<ItemStack> stacks(MinionsCore core, Map<String, Integer> contents) {
        List<ItemStack> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : contents.entrySet()) {
            // Keys that resolve to no item add no stacks, and no error is raised for them.
            out.addAll(stacks(core, e.getKey(), e.getValue()));
        }
        return out;
    }

    /** A single unit of the kind; custom items fall back to their vanilla counterpart. */
    public static ItemStack single(MinionsCore core, String key) {
        if (key == null || key.isBlank()) return null;

        if (CustomizerBridge.isCustom(key)) {
            ItemStack stack = core.customizer().item(key, 1);
            if (stack != null) return stack;
            // The fallback is used only when the customizer returns no stack for the key.
            String fallback = core.jobs().fallbackFor(key);
            return fallback == null ? null : vanilla(fallback);
        }
        return vanilla(key);
    }

    private static ItemStack vanilla(String key) {
        Material material = Material.matchMaterial(key);
        // Air and materials that are not items give null rather than an unusable stack.
        return material == null || material == Material.AIR || !material.isItem()
                ? null : new ItemStack(material);
    }

    /**
     * A readable label: the custom prefix stripped, underscores as spaces and the first letter
     * of each word raised.
     */
    public static String name(String key) {
        // A null or blank key is shown as "?".
        if (key == null || key.isBlank()) return "?";

        String raw = CustomizerBridge.isCustom(key) ? CustomizerBridge.strip(key) : key;
        StringBuilder out = new StringBuilder(raw.length());
        boolean upper = true;
        for (char c : raw.toCharArray()) {
            // Each underscore or space becomes its own space, so a doubled underscore gives two
            // spaces. For example, "diamond_ORE" becomes "Diamond Ore".
            if (c == '_' || c == ' ') { out.append(' '); upper = true; continue; }
            out.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
            upper = false;
        }
        return out.toString();
    }
}
