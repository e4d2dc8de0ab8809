package net.lorletix.minions.work;

/** A work engine: what a minion of a job does in the world and what it yields. */
public interface Job {

    /** The engine id that jobs name in minions.yml. */
    String id();

    /** Whether the engine changes blocks, so building rights are checked first. */
    boolean touchesBlocks();

    /** Whether the engine acts on entities around the minion. */
    boolean touchesEntities();

    /** Whether there is anything to do right now. */
    boolean ready(JobContext ctx);

    /** Works {@code cycles} cycles and returns what they yielded. */
    Yield run(JobContext ctx, int cycles);
}
