package net.lorletix.minions.work;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

/**
 * One job as minions.yml defines it: the engine it runs on, its looks, its growth with the level
 * and what it works on and gives.
 *
 * @param displayName MiniMessage text
 * @param recipes     input key -> output key, both as Storage normalizes them
 * @param targets     the block types the engine works on
 */
public record JobDefinition(String id, String engine, String displayName, Material icon,
                            String headTexture, String model, int maxLevel, long intervalMillis,
                            double speedPerLevel, int baseAmount, double yieldPerLevel,
                            long xpBase, double xpGrowth, long xpPerAction,
                            int radius, double radiusPerLevel, int storage, int storagePerLevel,
                            List<Produce> produce, Map<String, String> recipes,
                            Set<Material> targets, JobBlocks blocks, boolean fuelAllowed,
                            boolean offlineAllowed, boolean sellable, double cost,
                            String currency) {

    /** Work radius at {@code level}: one more block every {@code 1 / radiusPerLevel} levels. */
    public int radiusAt(int level) {
        int steps = Math.max(0, level - 1);
        // Example: base 2 with 0.25 per level gives 3 at level 5.
        return radius + (int) Math.floor(radiusPerLevel * steps);
    }

    /** Storage capacity at {@code level}. */
    public int storageAt(int level) {
        long steps = Math.max(0, level - 1);
        return (int) Math.min(Integer.MAX_VALUE, storage + storagePerLevel * steps);
    }
}
