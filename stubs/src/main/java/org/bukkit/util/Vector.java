// Stand-in for the server's org.bukkit.util.Vector.
package org.bukkit.util;

public class Vector {

    private final double x;
    private final double y;
    private final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public boolean equals(Object other) {
        // Bukkit compares within a small epsilon; this stub needs exact equality.
        return other instanceof Vector && ((Vector) other).x == x && ((Vector) other).y == y && ((Vector) other).z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y) * 17 + Double.hashCode(z);
    }
}
