package net.lorletix.minions.work;

import java.util.function.Predicate;

import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Finds blocks around a minion, taking turns across the area: the box of
 * {@code (2 * radius + 1)² × (2 * vertical + 1)} blocks is numbered in a fixed order (layers from
 * the bottom up, each row by row along x), and every search starts where the previous one left.
 */
public final class BlockScan {
    private BlockScan() {}

    /**
     * The first block matching {@code test}, starting at index {@code cursor} and wrapping once
     * round the box; the centre (the minion's own block) is left out. {@code token[0]} receives
     * the index after the block found, or the start index when nothing matched.
     *
     * @return the block, or null when none matches
     */
    public static Block find(World world, int x, int y, int z, int radius, int vertical,
                             Predicate<Block> test, int cursor, int[] token) {
        int r = Math.max(0, radius);
        int v = Math.max(0, vertical);
        int side = 2 * r + 1;
        int layer = side * side;
        int total = layer * (2 * v + 1);
        // Example: radius 1 and vertical 0 give 9 cells; a cursor of 10 starts at cell 1.
        int start = Math.floorMod(cursor, total);
        for (int step = 0; step < total; step++) {
            int index = (start + step) % total;
            int dy = index / layer - v;
            int dz = index % layer / side - r;
            int dx = index % side - r;
            if (dx == 0 && dy == 0 && dz == 0) continue;
            Block block = world.getBlockAt(x + dx, y + dy, z + dz);
            if (test.test(block)) {
                if (token != null && token.length > 0) token[0] = (index + 1) % total;
                return block;
            }
        }
        if (token != null && token.length > 0) token[0] = start;
        return null;
    }
}
