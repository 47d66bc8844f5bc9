// Stand-in for the server's net.minecraft.world.item.component.CustomData: the custom-data
// component, a compound that it keeps its own copy of.
package net.minecraft.world.item.component;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class CustomData {

    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(copy(tag));
    }

    public CompoundTag copyTag() {
        return copy(tag);
    }

    @SuppressWarnings("unchecked")
    private static CompoundTag copy(CompoundTag tag) {
        return new CompoundTag((Map<String, Object>) NbtIo.copy(tag.asMap()));
    }
}
