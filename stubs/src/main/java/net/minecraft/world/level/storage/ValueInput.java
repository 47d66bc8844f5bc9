// Stand-in for the server's net.minecraft.world.level.storage.ValueInput: the saved values an
// entity loads from.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public interface ValueInput {

    /** The stand-in's own access: the compound the values come from. */
    CompoundTag tag();
}
