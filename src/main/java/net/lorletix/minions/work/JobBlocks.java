package net.lorletix.minions.work;

/**
 * How a block engine treats what it works on.
 *
 * @param consume               whether the block is cleared
 * @param regenerates           whether a cleared block comes back
 * @param regenerateAfterMillis after how long it comes back
 * @param vertical              the scan's half-height around the minion
 * @param replant               whether a cut tree gets its sapling back
 */
public record JobBlocks(boolean consume, boolean regenerates, long regenerateAfterMillis,
                        int vertical, boolean replant) {
}
