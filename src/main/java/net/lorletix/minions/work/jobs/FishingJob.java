/*
 * Finds a water block near the minion and shows a splash above it; nothing in the world is
 * changed. water scans with BlockScan from the stored scan cursor and saves the cursor BlockScan
 * writes back. ready uses that lookup to decide whether there is work. act repeats it and spawns
 * particles at the found block.
 */
package net.lorletix.minions.work.jobs;

import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.work.AbstractJob;
import net.lorletix.minions.work.BlockScan;
import net.lorletix.minions.work.JobContext;
import net.lorletix.minions.work.Yield;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;

/** Fishes in water within the work radius. */
public final class FishingJob extends AbstractJob {
    public FishingJob() { super("fishing"); }

    @Override
    public boolean ready(JobContext ctx) {
        return water(ctx) != null;
    }

    @Override
    protected void act(JobContext ctx, Yield yield) {
        if (!ctx.live()) return;
        Block water = water(ctx);
        if (water == null) return;
        World world = water.getWorld();
        // The offsets put the splash at the centre of the block's top face.
        world.spawnParticle(Particle.SPLASH,
                water.getX() + 0.5, water.getY() + 1.0, water.getZ() + 0.5,
                8, 0.2, 0.05, 0.2, 0.01);
    }

    private Block water(JobContext ctx) {
        World world = ctx.world();
        if (world == null) return null;
        BlockPos at = ctx.data().position();
        int[] token = {ctx.data().scanCursor()};
        Block found = BlockScan.find(world, at.x(), at.y(), at.z(), ctx.radius(),
                ctx.job().blocks().vertical(),
                block -> block.getType() == Material.WATER, ctx.data().scanCursor(), token);
        // The cursor is saved even when no water is found.
        ctx.data().scanCursor(token[0]);
        return found;
    }
}
