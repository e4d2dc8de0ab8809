/*
 * Breaks one target block near the minion per act call and can schedule it to come back. find
 * scans the area with BlockScan, starting from the minion's stored scan cursor, and writes the
 * cursor BlockScan returns back to the minion's data. ready and act each call find. act clears the
 * block only when the job's block settings allow consuming it, and, when regeneration is on,
 * schedules a region task that restores the original type.
 */
package net.lorletix.minions.work.jobs;

import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.work.AbstractJob;
import net.lorletix.minions.work.BlockScan;
import net.lorletix.minions.work.JobBlocks;
import net.lorletix.minions.work.JobContext;
import net.lorletix.minions.work.Yield;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Digs the next matching block in range, optionally regenerating it later.
 * Subclasses can extend {@link #act}.
 */
public class DiggingJob extends AbstractJob {
    /** The default digger, with id {@code mining}. */
    public DiggingJob() { super("mining"); }

    /**
     * Lets subclasses such as LumberJob reuse the digging under their own id.
     */
    protected DiggingJob(String id) { super(id); }

    @Override
    public boolean touchesBlocks() { return true; }

    @Override
    public boolean ready(JobContext ctx) {
        return find(ctx) != null;
    }

    @Override
    protected void act(JobContext ctx, Yield yield) {
        if (!ctx.live()) return;
        Block block = find(ctx);
        if (block == null) return;
        JobBlocks blocks = ctx.job().blocks();
        // When consume is false, the block stays in place and no regeneration is scheduled.
        if (!blocks.consume()) return;
        // The type is read before clearing, because afterwards the block reads as air.
        Material was = block.getType();
        // false turns off physics updates for the change.
        block.setType(Material.AIR, false);
        if (!blocks.regenerates()) return;
        // 50 ms per server tick
        long delay = Math.max(1L, blocks.regenerateAfterMillis() / 50L);
        Location where = block.getLocation();
        ctx.core().scheduler().regionLater(where, () -> {
            Block back = where.getBlock();
            // The block is restored only if it is still air, so a block placed there in the
            // meantime is not overwritten.
            if (back.getType() == Material.AIR) back.setType(was, false);
        }, delay);
    }

    private Block find(JobContext ctx) {
        World world = ctx.world();
        if (world == null) return null;
        BlockPos at = ctx.data().position();
        // One-element array that receives the cursor BlockScan reports back.
        int[] token = {ctx.data().scanCursor()};
        Block found = BlockScan.find(world, at.x(), at.y(), at.z(), ctx.radius(),
                ctx.job().blocks().vertical(),
                block -> ctx.job().targets().contains(block.getType()),
                ctx.data().scanCursor(), token);
        ctx.data().scanCursor(token[0]);
        return found;
    }
}
