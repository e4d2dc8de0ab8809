/*
 * Fells logs by reusing DiggingJob's dig and adds replanting. act first finds the lowest target
 * block standing on soil and saves its material. It then lets the parent dig whatever its own scan
 * finds. If replanting is enabled, it schedules a sapling at that base position one tick later.
 * The scheduled task plants only if the spot is air and still sits on soil, so a base that was not
 * dug is left alone.
 */
package net.lorletix.minions.work.jobs;

import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.work.JobContext;
import net.lorletix.minions.work.Yield;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Cuts logs and, when replanting is enabled, places a matching sapling where the
 * lowest log standing on soil was, once that spot has been cleared.
 */
public final class LumberJob extends DiggingJob {
    public LumberJob() { super("lumber"); }

    @Override
    protected void act(JobContext ctx, Yield yield) {
        if (!ctx.live()) return;
        // The base is located before digging, since the parent may remove it.
        Block base = lowestLog(ctx);
        // Its type too: the block is live, so once dug it reads as air.
        Material log = base == null ? null : base.getType();
        // The parent digs the block its own scan finds, which need not be base.
        super.act(ctx, yield);
        if (base == null || !ctx.job().blocks().replant()) return;
        replant(ctx, base, log);
    }

    private Block lowestLog(JobContext ctx) {
        World world = ctx.world();
        if (world == null) return null;
        BlockPos at = ctx.data().position();
        int r = ctx.radius();
        Block lowest = null;
        // Covers a (2r+1) × (2r+1) area from one block below to two above the minion; for r = 2
        // that is 25 columns × 4 heights = 100 blocks.
        for (int x = at.x() - r; x <= at.x() + r; x++) {
            for (int z = at.z() - r; z <= at.z() + r; z++) {
                for (int y = at.y() - 1; y <= at.y() + 2; y++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (!ctx.job().targets().contains(block.getType())) continue;
                    if (!isSoil(block.getRelative(0, -1, 0).getType())) continue;
                    // The strict less-than keeps the first block found at the lowest height.
                    if (lowest == null || block.getY() < lowest.getY()) lowest = block;
                }
            }
        }
        return lowest;
    }

    private void replant(JobContext ctx, Block base, Material log) {
        Material sapling = saplingFor(log);
        // A log whose name matches no listed species gets no sapling.
        if (sapling == null) return;
        Location where = base.getLocation();
        ctx.core().scheduler().regionLater(where, () -> {
            Block spot = where.getBlock();
            if (spot.getType() != Material.AIR) return;
            if (!isSoil(spot.getRelative(0, -1, 0).getType())) return;
            // The air and soil checks run when the task fires, not when it was scheduled.
            spot.setType(sapling, false);
        }, 1L);
    }

    private static Material saplingFor(Material log) {
        String name = log.name();
        for (String species : new String[]{"OAK", "SPRUCE", "BIRCH", "JUNGLE", "ACACIA",
                "DARK_OAK", "CHERRY", "PALE_OAK", "MANGROVE"}) {
            // Example: STRIPPED_BIRCH_LOG matches BIRCH and gives BIRCH_SAPLING. DARK_OAK_LOG does
            // not start with "OAK_", so it reaches DARK_OAK.
            if (name.startsWith(species + "_") || name.startsWith("STRIPPED_" + species + "_")) {
                Material sapling = Material.matchMaterial(species + "_SAPLING");
                // When no SAPLING material exists for a species, the PROPAGULE name is tried; if
                // neither exists, null is returned and nothing is planted.
                if (sapling == null) sapling = Material.matchMaterial(species + "_PROPAGULE");
                return sapling;
            }
        }
        return null;
    }

    /**
     * The same soil set decides both which log counts as a base and whether the sapling may be
     * placed.
     */
    private static boolean isSoil(Material ground) {
        return ground == Material.GRASS_BLOCK || ground == Material.DIRT
                || ground == Material.COARSE_DIRT || ground == Material.PODZOL
                || ground == Material.ROOTED_DIRT || ground == Material.MOSS_BLOCK
                || ground == Material.MUD || ground == Material.MUDDY_MANGROVE_ROOTS
                || ground == Material.FARMLAND;
    }
}
