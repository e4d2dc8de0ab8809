package net.lorletix.minions.work.jobs;

import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.work.AbstractJob;
import net.lorletix.minions.work.BlockScan;
import net.lorletix.minions.work.JobContext;
import net.lorletix.minions.work.Yield;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;

/** Harvests fully-grown crops in radius, resetting ageable plants to a fresh stage. */
public final class HarvestJob extends AbstractJob {
    public HarvestJob() { super("harvest"); }

    @Override
    public boolean touchesBlocks() { return true; }

    @Override
    public boolean ready(JobContext ctx) {
        return find(ctx) != null;
    }

    @Override
    protected void act(JobContext ctx, Yield yield) {
        if (!ctx.live()) return;
        Block crop = find(ctx);
        if (crop == null) return;
        BlockData data = crop.getBlockData();
        // Ageable crops stay in place at age 0 so they regrow; a tall plant above its base is cut.
        if (data instanceof Ageable ageable && !tall(crop)) {
            ageable.setAge(0);
            crop.setBlockData(ageable, false);
        } else {
            // Non-ageable targets and tall plants are cleared; harvestable requires the block below
            // to be the same type, so that base remains.
            crop.setType(Material.AIR, false);
        }
    }

    private Block find(JobContext ctx) {
        World world = ctx.world();
        if (world == null) return null;
        BlockPos at = ctx.data().position();
        int[] token = {ctx.data().scanCursor()};
        Block found = BlockScan.find(world, at.x(), at.y(), at.z(), ctx.radius(),
                ctx.job().blocks().vertical(), block -> harvestable(ctx, block),
                ctx.data().scanCursor(), token);
        ctx.data().scanCursor(token[0]);
        return found;
    }

    private boolean harvestable(JobContext ctx, Block block) {
        Material type = block.getType();
        // The target list is checked before any growth test.
        if (!ctx.job().targets().contains(type)) return false;
        BlockData data = block.getBlockData();
        boolean tall = tall(block);
        // Ripe only at the maximum age; a tall plant's age (cane, cactus) does not count.
        if (data instanceof Ageable ageable && !tall) {
            return ageable.getAge() >= ageable.getMaximumAge();
        }
        // Tall plants (cane, cactus) only count once they've grown above the base.
        return tall;
    }

    /** A block standing on one of its own type: the upper part of a tall plant. */
    private static boolean tall(Block block) {
        return block.getRelative(0, -1, 0).getType() == block.getType();
    }
}
