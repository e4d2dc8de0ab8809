package net.lorletix.minions.work;

import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.minion.MinionData;

import org.bukkit.World;

/**
 * One turn of one minion: who works, at which level and radius, and whether the world is
 * really touched ({@code live}).
 */
public record JobContext(MinionsCore core, MinionData data, JobDefinition job, int level,
                         int radius, long now, boolean live) {

    /** The minion's world while it is loaded, else null. */
    public World world() {
        return data.position().bukkitWorld();
    }
}
