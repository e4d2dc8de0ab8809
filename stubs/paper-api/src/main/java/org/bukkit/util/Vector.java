// Stand-in for Paper: a mutable 3D vector.
package org.bukkit.util;

/**
 * Equality is identity here; Bukkit's Vector compares coordinates within a small epsilon.
 */
public class Vector {

    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector subtract(Vector other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }
}
