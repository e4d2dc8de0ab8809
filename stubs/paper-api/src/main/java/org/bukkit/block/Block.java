// Stand-in for Paper: a position in the world, reading and writing the world's block map.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * A world position whose every read and write goes through that world's block map.
 */
public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.dataAt(x, y, z).getMaterial(); }
    public BlockData getBlockData() { return world.dataAt(x, y, z); }
    /**
     * applyPhysics is ignored in this stub, unlike Paper, which runs physics updates when it is
     * true.
     */
    public void setType(Material type, boolean applyPhysics) { world.setData(x, y, z, type.createBlockData()); }
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setData(x, y, z, data); }

    /** A container's live state, or the plain state of the block. */
    public BlockState getState(boolean useSnapshot) {
        BlockState container = world.containerAt(x, y, z);
        if (container != null) return container;
        Material type = getType();
        return new BlockState() {
            @Override public Block getBlock() { return Block.this; }
            @Override public Material getType() { return type; }
        };
    }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return ((y * 31 + x) * 31 + z) * 31 + world.hashCode(); }
    @Override public String toString() { return "Block{" + x + "," + y + "," + z + "," + getType() + "}"; }
}
