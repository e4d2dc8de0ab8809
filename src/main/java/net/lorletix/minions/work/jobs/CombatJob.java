/*
 * Removes one hostile mob near the minion per act call. target queries a box around the minion's
 * position, r sideways and at least 2 vertically, filtered by attackable, and returns the first
 * living entity that is not dead. ready uses the same lookup to decide whether there is work. act
 * repeats the lookup instead of reusing a result, so the mob removed is whichever qualifies at
 * that moment.
 */
package net.lorletix.minions.work.jobs;

import java.util.Collection;

import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.work.AbstractJob;
import net.lorletix.minions.work.JobContext;
import net.lorletix.minions.work.Yield;

import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.util.BoundingBox;

/**
 * Clears hostile mobs inside the work radius. Mobs with a custom name, or a
 * visible custom name tag, are left alone. A target is removed with a crit
 * particle.
 */
public final class CombatJob extends AbstractJob {
    public CombatJob() { super("combat"); }

    @Override
    public boolean touchesEntities() { return true; }

    @Override
    public boolean ready(JobContext ctx) {
        return target(ctx) != null;
    }

    @Override
    protected void act(JobContext ctx, Yield yield) {
        // When the context is not live, no particle is shown and no mob is removed.
        if (!ctx.live()) return;
        LivingEntity target = target(ctx);
        if (target == null) return;
        World world = target.getWorld();
        world.spawnParticle(Particle.CRIT,
                target.getLocation().add(0, 1.0, 0), 6, 0.2, 0.3, 0.2, 0.02);
        // remove takes the entity out of the world directly instead of killing it, so no death
        // drops come from here.
        target.remove();
    }

    private LivingEntity target(JobContext ctx) {
        World world = ctx.world();
        if (world == null) return null;
        BlockPos at = ctx.data().position();
        int r = ctx.radius();
        BoundingBox box = BoundingBox.of(at.location(), r, Math.max(2, r), r);
        Collection<Entity> nearby = world.getNearbyEntities(box, CombatJob::attackable);
        for (Entity entity : nearby) {
            if (entity instanceof LivingEntity living && !living.isDead()) return living;
        }
        return null;
    }

    /**
     * Only Monster instances that are alive, valid, unnamed and without a visible name tag
     * qualify, so named mobs are never targeted.
     */
    private static boolean attackable(Entity entity) {
        if (!(entity instanceof Monster monster)) return false;
        if (monster.isDead() || !monster.isValid()) return false;
        return monster.customName() == null && !monster.isCustomNameVisible();
    }
}
