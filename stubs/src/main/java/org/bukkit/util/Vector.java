// Stand-in for the Bukkit API: a velocity.
package org.bukkit.util;

import java.util.Objects;

public class Vector {
    private final double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        // This stub compares exactly, whereas Bukkit's Vector treats components within a small
        // epsilon as equal.
        return o instanceof Vector v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }
}
