/*
 * Turns a Bukkit ItemStack into compressed NBT bytes carrying the caller's data version, and
 * rebuilds an item from such bytes. Encoding passes CraftRegistry's live registry. Decoding runs
 * the data fixer on tags whose stamp is positive and older than the version given, then rebuilds
 * the item with the same registry. The rebuild yields an optional value, so an undecodable tag
 * ends in an IllegalStateException rather than an item.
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

import org.bukkit.craftbukkit.v1_21_R4.CraftRegistry;
import org.bukkit.craftbukkit.v1_21_R4.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;

public class ItemCodecAdapter_v1_21_5 extends ItemCodecAdapter {
	private static RegistryOps<NBTBase> ops() {
		return CraftRegistry.getMinecraftRegistry().a(DynamicOpsNBT.a);
	}

	@Override
	public byte[] save(ItemStack item, int currentDataVersion) throws Exception {
		// NMS: ItemStack.a(HolderLookup.Provider) - synchronous codec encode.
		NBTTagCompound root = (NBTTagCompound) CraftItemStack.asNMSCopy(item)
				.a(CraftRegistry.getMinecraftRegistry());
		// The cast above requires a compound encoding; any other shape throws ClassCastException
		// before the data version is added.
		root.a("DataVersion", currentDataVersion);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		NBTCompressedStreamTools.a(root, out);
		return out.toByteArray();
	}

	@Override
	public ItemStack load(byte[] data, int currentDataVersion) throws Exception {
		// NMS: NbtIo.readCompressed then ItemStack.a(Provider, tag) - synchronous.
		NBTTagCompound root = NBTCompressedStreamTools.a(new ByteArrayInputStream(data), NBTReadLimiter.a());
		int stored = root.b("DataVersion", 0);
		// For example, with current 120 a stored 100 is fixed from 100 to 120, while 0, 120 or 130
		// skip the fixer.
		if (stored > 0 && stored < currentDataVersion)
			root = (NBTTagCompound) DataConverterRegistry.a()
					.update(DataConverterTypes.t, new Dynamic<>(DynamicOpsNBT.a, root), stored, currentDataVersion)
					.getValue();
		// The root is passed as NBTBase, and the empty case is turned into "cannot decode item",
		// so load never returns without an item.
		return CraftItemStack
				.asBukkitCopy(net.minecraft.world.item.ItemStack.a(CraftRegistry.getMinecraftRegistry(), (NBTBase) root)
						.orElseThrow(() -> new IllegalStateException("cannot decode item")));
	}
}
