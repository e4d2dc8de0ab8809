/*
 * Converts items held in storage into outputs using the job's recipe map, without touching world
 * blocks. run repeats up to the requested number of cycles. In each cycle, next picks the first
 * stored key with a positive count that has a recipe, storage gives up to baseAmount of it, and
 * the removed count is added to the yield under the output key. The loop stops at the first cycle
 * that finds no input or removes nothing. act shows smoke above the minion only when at least one
 * cycle worked.
 */
package net.lorletix.minions.work.jobs;

import java.util.Map;

import net.lorletix.minions.minion.Storage;
import net.lorletix.minions.work.AbstractJob;
import net.lorletix.minions.work.JobContext;
import net.lorletix.minions.work.Yield;

import org.bukkit.Particle;
import org.bukkit.World;

/**
 * Smelts: each cycle turns items held in minion storage into their output from
 * the job's recipe table. Unlike the scanning block jobs it pulls from storage
 * instead of the world.
 */
public final class SmeltingJob extends AbstractJob {
    public SmeltingJob() { super("smelting"); }

    @Override
    public boolean ready(JobContext ctx) {
        return next(ctx) != null;
    }

    @Override
    public Yield run(JobContext ctx, int cycles) {
        int tries = Math.max(1, cycles);
        // Starts from an empty yield; only converted items are added to it.
        Yield yield = new Yield(0);
        Storage storage = ctx.data().storage();
        // Batch size per cycle; a zero or negative configured amount still takes 1.
        int amount = Math.max(1, ctx.job().baseAmount());
        int worked = 0;
        for (int i = 0; i < tries; i++) {
            String ore = next(ctx);
            if (ore == null) break;
            String bar = ctx.job().recipes().get(ore);
            if (bar == null) break;
            // The count storage reports as removed becomes the output count one for one.
            int took = storage.remove(ore, amount);
            if (took <= 0) break;
            yield.add(bar, took);
            worked++;
        }
        // Counts only the cycles that converted something, not the requested count.
        yield.actions(worked);
        if (worked > 0) act(ctx, yield);
        return yield;
    }

    @Override
    protected void act(JobContext ctx, Yield yield) {
        if (!ctx.live()) return;
        World world = ctx.world();
        if (world == null) return;
        world.spawnParticle(Particle.SMOKE,
                ctx.data().position().location().add(0, 1.2, 0), 4, 0.15, 0.1, 0.15, 0.01);
    }

    private String next(JobContext ctx) {
        Map<String, String> recipes = ctx.job().recipes();
        if (recipes.isEmpty()) return null;
        // The iteration order of contents decides which input is smelted first.
        for (Map.Entry<String, Integer> held : ctx.data().storage().contents().entrySet()) {
            if (held.getValue() <= 0) continue;
            if (recipes.containsKey(held.getKey())) return held.getKey();
        }
        return null;
    }
}
