/*
 * Serializes a Bukkit ItemStack to compressed NBT bytes and back using the unversioned CraftBukkit
 * packages. save copies the item to a server stack, encodes it with ItemStack.CODEC into a
 * compound tag, stamps DataVersion and compresses it. load decompresses the tag, runs the
 * ITEM_STACK data fixer when the stamp is older than currentDataVersion, then decodes with the
 * same codec and returns a Bukkit copy. Both methods build their registry-aware ops through ops().
 */
package raltetia.AntiCaps.mlib.item.adapters;

import com.mojang.serialization.Dynamic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;

import org.bukkit.craftbukkit.CraftRegistry;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;

/**
 * 26.1.2:
 *   Encodes items through ItemStack.CODEC using RegistryOps<Tag>.
 *   Compression via NbtIo.readCompressed / NbtIo.writeCompressed.
 *   Older stored data is upgraded with the data fixer on load.
 */
public class ItemCodecAdapter_v26_1_2 extends ItemCodecAdapter {

    /**
     * Creates the serialization context from the live registry access on each call, so
     * registry-backed values resolve during both encode and parse.
     */
    private static RegistryOps<Tag> ops() {
        return CraftRegistry.getMinecraftRegistry().createSerializationContext(NbtOps.INSTANCE);
    }

    @Override
    public byte[] save(ItemStack item, int currentDataVersion) throws Exception {
        // The cast assumes the codec produces a compound. An encode error empties result(), which
        // becomes IllegalStateException without the codec's own error text.
        CompoundTag root = (CompoundTag) net.minecraft.world.item.ItemStack.CODEC
                .encodeStart(ops(), CraftItemStack.asNMSCopy(item))
                .result().orElseThrow(() -> new IllegalStateException("cannot encode item"));
        // Written after encoding, so the version sits alongside the item fields that load reads.
        root.putInt("DataVersion", currentDataVersion);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(root, out);
        return out.toByteArray();
    }

    @Override
    public ItemStack load(byte[] data, int currentDataVersion) throws Exception {
        // Long.MAX_VALUE makes the read's byte budget effectively unbounded. The input must be the
        // compressed form that save produces.
        CompoundTag root = NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.create(Long.MAX_VALUE));
        // getIntOr yields 0 when DataVersion is absent, and the guard below treats 0 as
        // unversioned.
        int stored = root.getIntOr("DataVersion", 0);
        // Upgrades only data older than the server. For example, stored 100 with current 120 is
        // fixed from 100 to 120, while stored 0, 120 or 130 is parsed unchanged.
        if (stored > 0 && stored < currentDataVersion) {
            root = (CompoundTag) DataFixers.getDataFixer()
                    .update(References.ITEM_STACK,
                            new Dynamic<Tag>(NbtOps.INSTANCE, root),
                            stored, currentDataVersion)
                    .getValue();
        }
        // Decodes the possibly upgraded tag, and a parse failure throws IllegalStateException.
        return CraftItemStack.asBukkitCopy(
                net.minecraft.world.item.ItemStack.CODEC
                        .parse(ops(), root)
                        .result().orElseThrow(() -> new IllegalStateException("cannot decode item")));
    }
}
