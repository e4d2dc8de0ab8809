/*
 * Scales this job's harvest by how many animals are nearby, and shears one sheep per run. Both
 * ready and run count animals through nearby, which queries a box around the minion's position.
 * run turns that count into a multiplier and passes the scaled cycle count to harvest. It then
 * records the unscaled count as actions and calls act, which shears the first unsheared adult
 * sheep found while the context is live.
 */
package net.lorletix.minions.work.jobs;

import java.util.Collection;
import java.util.List;

import net.lorletix.minions.work.AbstractJob;
import net.lorletix.minions.work.JobContext;
import net.lorletix.minions.work.Yield;

import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Sheep;
import org.bukkit.util.BoundingBox;

/**
 * Tends nearby animals, shearing one unsheared adult sheep per run. Each animal
 * in range beyond the first adds 25% to the harvested cycles, counting at most
 * {@link #BONUS_CAP} animals.
 */
public final class BreedingJob extends AbstractJob {
    /**
     * The count stops at this value, so the multiplier peaks at 1 + 0.25 × 7 = 2.75.
     */
    public static final int BONUS_CAP = 8;
    private static final double BONUS_PER_ANIMAL = 0.25;

    public BreedingJob() { super("breeding"); }

    @Override
    public boolean touchesEntities() { return true; }

    @Override
    public boolean ready(JobContext ctx) {
        return count(ctx) > 0;
    }

    @Override
    public Yield run(JobContext ctx, int cycles) {
        int base = Math.max(1, cycles);
        // When the context is not live, herd is 1, which gives a bonus of exactly 1.0 and skips
        // the world query.
        int herd = ctx.live() ? count(ctx) : 1;
        // Example: base 4 and herd 3 give a bonus of 1.5 and an effective count of round(6.0) = 6.
        // A live herd of 0 gives 0.75, so base 1 rounds to 1 and the outer max keeps it at least
        // 1.
        double bonus = 1.0 + BONUS_PER_ANIMAL * (Math.min(herd, BONUS_CAP) - 1);
        int effective = Math.max(1, (int) Math.round(base * bonus));
        Yield yield = harvest(ctx, effective);
        // Actions record the requested cycles, not the bonus-scaled count.
        yield.actions(base);
        act(ctx, yield);
        return yield;
    }

    @Override
    protected void act(JobContext ctx, Yield yield) {
        if (!ctx.live()) return;
        World world = ctx.world();
        if (world == null) return;
        for (Entity entity : nearby(ctx)) {
            if (entity instanceof Sheep sheep && !sheep.isSheared() && sheep.isAdult()) {
                sheep.setSheared(true);
                world.spawnParticle(Particle.ITEM_SLIME,
                        sheep.getLocation().add(0, 0.8, 0), 6, 0.2, 0.2, 0.2, 0.01);
                // Only one sheep is sheared per run; the order of the returned collection decides
                // which.
                return;
            }
        }
    }

    private int count(JobContext ctx) {
        int found = 0;
        for (Entity entity : nearby(ctx)) {
            if (entity instanceof Animals) {
                found++;
                // Stopping early is enough, since run never uses more than BONUS_CAP animals.
                if (found >= BONUS_CAP) break;
            }
        }
        return found;
    }

    private Collection<Entity> nearby(JobContext ctx) {
        World world = ctx.world();
        if (world == null) return List.of();
        int r = ctx.radius();
        BoundingBox box = BoundingBox.of(
                ctx.data().position().location(), r, Math.max(2, r), r);
        return world.getNearbyEntities(box, entity -> entity instanceof Animals);
    }
}
