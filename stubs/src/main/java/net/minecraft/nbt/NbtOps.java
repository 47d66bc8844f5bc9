// Stand-in for the server's net.minecraft.nbt.NbtOps (26.x names): plain values to compound tags
// and back.
package net.minecraft.nbt;

import java.util.Map;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {

    public static final NbtOps INSTANCE = new NbtOps();

    @SuppressWarnings("unchecked")
    @Override
    public Tag createValue(Object plain) {
        return new CompoundTag((Map<String, Object>) plain);
    }

    @Override
    public Object readValue(Tag value) {
        return ((CompoundTag) value).asMap();
    }
}
