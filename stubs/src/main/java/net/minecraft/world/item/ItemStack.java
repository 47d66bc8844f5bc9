// Stand-in for the server's net.minecraft.world.item.ItemStack: an item id, a count and the
// item's data components as plain values by name. The tag of the versions before 1.20.5 is its
// custom-data component. It saves itself into a compound and is built from one in the forms of
// both eras: {id, Count, tag} (save, b, a(compound)) and {id, count, components} (a(registries),
// a(registries, tag), CODEC). The stacks of the versioned packages before 1.17 are this one under
// their own names.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.DynamicOpsNBT;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NbtIo;

public class ItemStack {

    public static final Codec<ItemStack> CODEC = new Codec<>(ItemStack::encode, plain -> new ItemStack().decode(plain));
    public static final Codec<ItemStack> b = CODEC;

    private static final String TAG = DataComponents.CUSTOM_DATA.name();

    private String id = "minecraft:air";
    private int count;
    private final Map<String, Object> components = new LinkedHashMap<>();

    /** The stand-in's own form of the stack, {id, count, components}, a copy. */
    public Map<String, Object> encode() {
        Map<String, Object> plain = new LinkedHashMap<>();
        plain.put("id", id);
        plain.put("count", count);
        plain.put("components", NbtIo.copy(components));
        return plain;
    }

    /** Takes the id, count and components of the stand-in's own form. */
    @SuppressWarnings("unchecked")
    public ItemStack decode(Object plain) {
        Map<String, Object> map = (Map<String, Object>) plain;
        Map<String, Object> read = (Map<String, Object>) NbtIo.copy(map.get("components"));
        id = (String) map.get("id");
        count = (Integer) map.get("count");
        components.clear();
        components.putAll(read);
        return this;
    }

    public boolean hasTag() {
        return components.containsKey(TAG);
    }

    public boolean r() {
        return hasTag();
    }

    public boolean s() {
        return hasTag();
    }

    /** The tag, which the stack shares, or null. */
    @SuppressWarnings("unchecked")
    public NBTTagCompound getTag() {
        return hasTag() ? new NBTTagCompound((Map<String, Object>) components.get(TAG)) : null;
    }

    public NBTTagCompound t() {
        return getTag();
    }

    public void setTag(NBTTagCompound tag) {
        components.put(TAG, tag.asMap());
    }

    public void c(NBTTagCompound tag) {
        setTag(tag);
    }

    public void save(NBTTagCompound root) {
        root.setString("id", id);
        root.setInt("Count", count);
        if (hasTag()) {
            root.asMap().put("tag", NbtIo.copy(components.get(TAG)));
        }
    }

    public void b(NBTTagCompound root) {
        save(root);
    }

    /** Takes the id, count and tag that save wrote. */
    protected ItemStack load(NBTTagCompound root) {
        id = root.getString("id");
        count = root.getInt("Count");
        components.clear();
        if (root.hasKey("tag")) {
            components.put(TAG, NbtIo.copy(root.asMap().get("tag")));
        }
        return this;
    }

    public static ItemStack a(NBTTagCompound root) {
        return new ItemStack().load(root);
    }

    public NBTBase a(HolderLookup.a registries) {
        return CODEC.encodeStart(registries.a(DynamicOpsNBT.a), this).result().orElseThrow();
    }

    public static ItemStack a(HolderLookup.a registries, NBTTagCompound root) {
        return a(registries, (NBTBase) root).orElseThrow(() -> new IllegalArgumentException("not an item: " + root.asMap()));
    }

    public static Optional<ItemStack> a(HolderLookup.a registries, NBTBase root) {
        return CODEC.parse(registries.a(DynamicOpsNBT.a), root).result();
    }

    public <T> T get(DataComponentType<T> type) {
        Object plain = components.get(type.name());
        return plain == null ? null : type.fromPlain(plain);
    }

    public <T> T getOrDefault(DataComponentType<T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public <T> void set(DataComponentType<T> type, T value) {
        if (value == null) {
            components.remove(type.name());
        } else {
            components.put(type.name(), type.toPlain(value));
        }
    }
}
