// Stand-in for the server's net.minecraft.world.level.storage.TagValueInput: saved values read
// from a compound.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public final class TagValueInput implements ValueInput {

    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    /**
     * Ignores reporter and registries; Minecraft's input keeps both.
     */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.a registries, CompoundTag tag) {
        return new TagValueInput(tag);
    }

    @Override
    public CompoundTag tag() {
        return tag;
    }
}
