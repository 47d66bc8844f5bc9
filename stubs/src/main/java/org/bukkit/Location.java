// Stand-in for the server's org.bukkit.Location.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class Location implements ConfigurationSerializable {

    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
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

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (world != null) {
            out.put("world", world.getName());
        }
        out.put("x", x);
        out.put("y", y);
        out.put("z", z);
        out.put("yaw", yaw);
        out.put("pitch", pitch);
        return out;
    }

    public static Location deserialize(Map<String, Object> args) {
        // Unknown world names give a null world here; Bukkit throws IllegalArgumentException.
        World world = args.containsKey("world") ? Bukkit.getWorld(String.valueOf(args.get("world"))) : null;
        return new Location(world, number(args, "x"), number(args, "y"), number(args, "z"),
                (float) number(args, "yaw"), (float) number(args, "pitch"));
    }

    /**
     * Strings give 0 here; Bukkit's NumberConversions parses them.
     */
    private static double number(Map<String, Object> args, String key) {
        Object value = args.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Location)) {
            return false;
        }
        Location o = (Location) other;
        // Worlds are compared by identity and numbers by ==, so NaN never matches; Bukkit uses
        // Objects.equals and bit patterns.
        return world == o.world && x == o.x && y == o.y && z == o.z && yaw == o.yaw && pitch == o.pitch;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y) * 17 + Double.hashCode(z);
    }
}
