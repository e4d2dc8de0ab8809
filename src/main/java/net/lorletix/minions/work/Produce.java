package net.lorletix.minions.work;

import net.lorletix.minions.integration.CustomizerBridge;

import org.bukkit.Material;

/** One produce entry of a job: {@code min}..{@code max} of {@code key} per cycle. */
public record Produce(String key, int min, int max) {

    /** A vanilla item or a {@code custom:} key, with 0 < min <= max. */
    public boolean valid() {
        if (min <= 0 || min > max) return false;
        if (CustomizerBridge.isCustom(key)) return true;
        Material material = key == null ? null : Material.matchMaterial(key);
        return material != null && material != Material.AIR && material.isItem();
    }
}
