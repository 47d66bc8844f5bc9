// Stand-in for the server's net.minecraft.world.entity.Entity: an entity that keeps its data as a
// compound; saving copies it into the given compound and loading takes the given compound's
// values, under the method names of every version. The entities of the versioned packages before
// 1.17 are this one under their own names.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

public class Entity {

    private Map<String, Object> data = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    private void saveInto(Map<String, Object> into) {
        into.putAll((Map<String, Object>) NbtIo.copy(data));
    }

    @SuppressWarnings("unchecked")
    private void loadFrom(Map<String, Object> from) {
        data = (Map<String, Object>) NbtIo.copy(from);
    }

    /** Saves, 1.8 to 1.15. */
    public void c(NBTTagCompound compound) {
        saveInto(compound.asMap());
    }

    /** Loads, 1.8 to 1.15. */
    public void f(NBTTagCompound compound) {
        loadFrom(compound.asMap());
    }

    /** Saves, 1.16. */
    public void a_(NBTTagCompound compound) {
        saveInto(compound.asMap());
    }

    /** Saves, 1.17. */
    public void d(NBTTagCompound compound) {
        saveInto(compound.asMap());
    }

    /** Loads, 1.16 and 1.17. */
    public void load(NBTTagCompound compound) {
        loadFrom(compound.asMap());
    }

    /** Saves, 1.18 to 1.20.4. */
    public void e(NBTTagCompound compound) {
        saveInto(compound.asMap());
    }

    /** Loads, 1.18 to 1.20.4. */
    public void g(NBTTagCompound compound) {
        loadFrom(compound.asMap());
    }

    public void saveWithoutId(TagValueOutput output) {
        saveInto(output.buildResult().asMap());
    }

    public void load(ValueInput input) {
        loadFrom(input.tag().asMap());
    }

    public HolderLookup.a registryAccess() {
        return new HolderLookup.a();
    }
}
