// Stand-in for the server's net.minecraft.nbt.DynamicOpsNBT: plain values to NBT compounds and
// back.
package net.minecraft.nbt;

import java.util.Map;

import com.mojang.serialization.DynamicOps;

public class DynamicOpsNBT implements DynamicOps<NBTBase> {

    public static final DynamicOpsNBT a = new DynamicOpsNBT();

    @SuppressWarnings("unchecked")
    @Override
    public NBTBase createValue(Object plain) {
        return new NBTTagCompound((Map<String, Object>) plain);
    }

    @Override
    public Object readValue(NBTBase value) {
        return ((NBTTagCompound) value).asMap();
    }
}
