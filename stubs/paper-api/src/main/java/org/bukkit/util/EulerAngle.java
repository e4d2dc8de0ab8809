// Stand-in for Paper: a rotation in radians, as armor stand poses use.
package org.bukkit.util;

public record EulerAngle(double x, double y, double z) {

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
