/*
 * Serializes a Bukkit ItemStack to bytes and back on the v1_21_R5 server. save copies the item to
 * a server-side stack, encodes it with ItemStack.b into a compound, stamps DataVersion into it and
 * writes it through NBTCompressedStreamTools.a. load reads the compound back, runs the data fixer
 * when the stamp is older than currentDataVersion, then parses it with ItemStack.b and returns a
 * Bukkit copy. Both directions encode and decode through ops(), so load reverses save when it is
 * given the same or a newer currentDataVersion.
 */
package raltetia.AntiCaps.mlib.item.adapters;

import com.mojang.serialization.Dynamic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.minecraft.nbt.DynamicOpsNBT;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTCompressedStreamTools;
import net.minecraft.nbt.NBTReadLimiter;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.datafix.DataConverterRegistry;
import net.minecraft.util.datafix.fixes.DataConverterTypes;

import org.bukkit.craftbukkit.v1_21_R5.CraftRegistry;
import org.bukkit.craftbukkit.v1_21_R5.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;

/**
 * Encodes items through the NMS item codec (ItemStack.b) using
 * RegistryOps<NBTBase> from CraftRegistry.getMinecraftRegistry().a(DynamicOpsNBT.a).
 * Older stored data is upgraded with the data fixer on load.
 */
public class ItemCodecAdapter_v1_21_8 extends ItemCodecAdapter {

    /**
     * Built on every call from the live registry access, so encoding and decoding can resolve
     * registry-backed values; save and load each call it once.
     */
    private static RegistryOps<NBTBase> ops() {
        return CraftRegistry.getMinecraftRegistry().a(DynamicOpsNBT.a);
    }

    @Override
    public byte[] save(ItemStack item, int currentDataVersion) throws Exception {
        // The cast assumes the encoder yields a compound. A failed encode leaves result() empty,
        // and that surfaces as IllegalStateException without the codec's own error text.
        NBTTagCompound root = (NBTTagCompound) net.minecraft.world.item.ItemStack.b
                .encodeStart(ops(), CraftItemStack.asNMSCopy(item))
                .result().orElseThrow(() -> new IllegalStateException("cannot encode item"));
        // The stamp is added after encoding, so the version travels inside the same compound that
        // load reads back.
        root.a("DataVersion", currentDataVersion);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NBTCompressedStreamTools.a(root, out);
        return out.toByteArray();
    }

    @Override
    public ItemStack load(byte[] data, int currentDataVersion) throws Exception {
        NBTTagCompound root = NBTCompressedStreamTools.a(new ByteArrayInputStream(data), NBTReadLimiter.a());
        // Together, the 0 fallback and the stored > 0 test below mean no upgrade is attempted when
        // no positive stamp is found.
        int stored = root.b("DataVersion", 0);
        // Only data stamped older than the running version is upgraded. For example, stored 100
        // with current 120 is updated from 100 to 120, while stored 0, 120 or 130 goes straight to
        // parsing.
        if (stored > 0 && stored < currentDataVersion) {
            root = (NBTTagCompound) DataConverterRegistry.a()
                    .update(DataConverterTypes.u, new Dynamic<NBTBase>(DynamicOpsNBT.a, root), stored, currentDataVersion)
                    .getValue();
        }
        // Parsing runs on the possibly upgraded compound, and a decode failure throws
        // IllegalStateException.
        return CraftItemStack.asBukkitCopy(
                net.minecraft.world.item.ItemStack.b
                        .parse(ops(), root)
                        .result().orElseThrow(() -> new IllegalStateException("cannot decode item")));
    }
}
