// Stand-in for Paper: a point in a world, with a facing.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements Cloneable {

    private final World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }
    public Vector toVector() { return new Vector(x, y, z); }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    /** Turns the yaw and pitch to face along the vector. */
    public Location setDirection(Vector direction) {
        double dx = direction.getX(), dz = direction.getZ();
        if (dx == 0 && dz == 0) {
            pitch = direction.getY() > 0 ? -90 : 90;
            return this;
        }
        yaw = (float) Math.toDegrees((Math.atan2(-dx, dz) + 2 * Math.PI) % (2 * Math.PI));
        pitch = (float) Math.toDegrees(Math.atan(-direction.getY() / Math.sqrt(dx * dx + dz * dz)));
        return this;
    }

    public double distance(Location other) {
        if (other.world != world) throw new IllegalArgumentException("The locations are in different worlds");
        return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z));
    }

    @Override
    public Location clone() {
        try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override
    public boolean equals(Object o) {
        // Unlike Bukkit, which compares coordinates by their bit patterns, == here counts 0.0 and
        // -0.0 as equal and NaN as unequal to itself.
        return o instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z && l.yaw == yaw && l.pitch == pitch;
    }

    @Override public int hashCode() { return java.util.Objects.hash(world, x, y, z, yaw, pitch); }
    /**
     * Unlike Bukkit's, this omits yaw and pitch and throws on a null world.
     */
    @Override public String toString() { return "Location{" + world.getName() + "," + x + "," + y + "," + z + "}"; }
}
