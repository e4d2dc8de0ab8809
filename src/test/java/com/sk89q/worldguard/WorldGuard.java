// Test fake: the region query the region bridge reaches by reflection when WorldGuard is there.
package com.sk89q.worldguard;

import org.bukkit.Location;

public final class WorldGuard {
    /** Players may build where x is below this. */
    public static int border = Integer.MAX_VALUE;

    public static WorldGuard getInstance() { return new WorldGuard(); }

    public Query getPlatform() { return new Query(); }

    /** Platform, region container and query in one. */
    public static final class Query {
        public Query getRegionContainer() { return this; }

        public Query createQuery() { return this; }

        public boolean testBuild(Location where, Object player, Object... flags) {
            return where.getBlockX() < border;
        }
    }
}
