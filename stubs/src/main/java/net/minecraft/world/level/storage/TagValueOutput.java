// Stand-in for the server's net.minecraft.world.level.storage.TagValueOutput: saved values
// written into a compound.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput {

    private final CompoundTag tag = new CompoundTag();

    private TagValueOutput() {
    }

    public static TagValueOutput createWithoutContext(ProblemReporter reporter) {
        return new TagValueOutput();
    }

    public CompoundTag buildResult() {
        return tag;
    }
}
