// Stand-in for the server's net.minecraft.nbt.CompoundTag (26.x names): named values in a map,
// booleans as bytes.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class CompoundTag implements Tag {

    private final Map<String, Object> map;

    public CompoundTag() {
        this(new LinkedHashMap<>());
    }

    /** A compound over the given plain values, which it shares. */
    public CompoundTag(Map<String, Object> map) {
        this.map = map;
    }

    /** The stand-in's own access to the plain values. */
    public Map<String, Object> asMap() {
        return map;
    }

    public void putInt(String key, int value) {
        map.put(key, value);
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        map.put(key, (byte) (value ? 1 : 0));
    }

    public Optional<Integer> getInt(String key) {
        return map.get(key) instanceof Number number ? Optional.of(number.intValue()) : Optional.empty();
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public Optional<String> getString(String key) {
        return map.get(key) instanceof String string ? Optional.of(string) : Optional.empty();
    }

    public Optional<Boolean> getBoolean(String key) {
        return map.get(key) instanceof Number number ? Optional.of(number.byteValue() != 0) : Optional.empty();
    }
}
