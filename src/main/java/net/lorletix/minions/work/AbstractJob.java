package net.lorletix.minions.work;

import java.util.concurrent.ThreadLocalRandom;

import net.lorletix.minions.minion.Levels;

/**
 * Base of the engines: the yield comes from the job's produce list, the world change from
 * {@link #act}.
 */
public abstract class AbstractJob implements Job {
    private final String id;

    protected AbstractJob(String id) { this.id = id; }

    @Override
    public String id() { return id; }

    @Override
    public boolean touchesBlocks() { return false; }

    @Override
    public boolean touchesEntities() { return false; }

    @Override
    public Yield run(JobContext ctx, int cycles) {
        Yield yield = harvest(ctx, cycles);
        act(ctx, yield);
        return yield;
    }

    /**
     * The yield of {@code cycles} cycles: each valid produce entry gives min..max per cycle,
     * multiplied by the level's yield.
     */
    protected Yield harvest(JobContext ctx, int cycles) {
        Yield yield = new Yield(cycles);
        JobDefinition job = ctx.job();
        int scale = Levels.yieldAmount(job.baseAmount(), ctx.level(), job.yieldPerLevel());
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (Produce produce : job.produce()) {
            // Entries the registry reported as unusable stay in the list but yield nothing.
            if (!produce.valid()) continue;
            long total = 0;
            for (int i = 0; i < cycles; i++) {
                total += random.nextInt(produce.min(), produce.max() + 1);
            }
            yield.add(produce.key(), (int) Math.min(Integer.MAX_VALUE, total * scale));
        }
        return yield;
    }

    /** The engine's own change to the world, after the yield is gathered. */
    protected abstract void act(JobContext ctx, Yield yield);
}
