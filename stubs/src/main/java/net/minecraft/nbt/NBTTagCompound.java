// Stand-in for the server's net.minecraft.nbt.NBTTagCompound: named values in a map, booleans as
// bytes, under the method names of 1.8 to 1.17 and of 1.18 on. The compounds of the versioned
// packages before 1.17 are this one under their own names.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class NBTTagCompound extends NBTBase {

    private final Map<String, Object> map;

    public NBTTagCompound() {
        this(new LinkedHashMap<>());
    }

    /** A compound over the given plain values, which it shares. */
    public NBTTagCompound(Map<String, Object> map) {
        this.map = map;
    }

    /** The stand-in's own access to the plain values. */
    public Map<String, Object> asMap() {
        return map;
    }

    public void setInt(String key, int value) {
        map.put(key, value);
    }

    public void setString(String key, String value) {
        map.put(key, value);
    }

    public void setBoolean(String key, boolean value) {
        map.put(key, (byte) (value ? 1 : 0));
    }

    public boolean hasKey(String key) {
        return map.containsKey(key);
    }

    public int getInt(String key) {
        return b(key, 0);
    }

    public String getString(String key) {
        return map.get(key) instanceof String string ? string : "";
    }

    public boolean getBoolean(String key) {
        return getInt(key) != 0;
    }

    public void a(String key, int value) {
        setInt(key, value);
    }

    public void a(String key, String value) {
        setString(key, value);
    }

    public void a(String key, boolean value) {
        setBoolean(key, value);
    }

    public boolean e(String key) {
        return hasKey(key);
    }

    public int h(String key) {
        return getInt(key);
    }

    public String l(String key) {
        return getString(key);
    }

    public boolean q(String key) {
        return getBoolean(key);
    }

    /** The int under the key, or the fallback. */
    public int b(String key, int fallback) {
        return map.get(key) instanceof Number number ? number.intValue() : fallback;
    }
}
