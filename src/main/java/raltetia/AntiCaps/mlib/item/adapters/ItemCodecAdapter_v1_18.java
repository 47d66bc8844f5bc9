/*
 * Saves a Bukkit item stack as bytes with a version stamp and loads it back against the v1_18_R1
 * classes. save writes the item into a fresh compound, adds a "DataVersion" entry, and streams the
 * compound out. load reads a compound, settles on a stored version, runs update if that version is
 * older, and builds the item from the result.
 */
package raltetia.AntiCaps.mlib.item.adapters;

import com.mojang.serialization.Dynamic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.minecraft.nbt.DynamicOpsNBT;
import net.minecraft.nbt.NBTCompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.datafix.DataConverterRegistry;
import net.minecraft.util.datafix.fixes.DataConverterTypes;

import org.bukkit.craftbukkit.v1_18_R1.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;

public class ItemCodecAdapter_v1_18 extends ItemCodecAdapter {
	@Override
	public byte[] save(ItemStack item, int currentDataVersion) throws Exception {
		NBTTagCompound root = new NBTTagCompound();
		CraftItemStack.asNMSCopy(item).b(root);
		root.a("DataVersion", currentDataVersion);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		NBTCompressedStreamTools.a(root, baos);
		return baos.toByteArray();
	}

	@Override
	public ItemStack load(byte[] data, int currentDataVersion) throws Exception {
		NBTTagCompound root = NBTCompressedStreamTools.a(new ByteArrayInputStream(data));
		// The stored version comes from "DataVersion" when e returns true for that key and is 0
		// otherwise; a 0 never triggers the update below.
		int dataVersion = root.e("DataVersion") ? root.h("DataVersion") : 0;
		// With a stored 100 and a current 120 the compound is upgraded; with 120 or more it is
		// used as read.
		if (dataVersion > 0 && dataVersion < currentDataVersion)
			root = (NBTTagCompound) DataConverterRegistry.a().update(DataConverterTypes.m,
					new Dynamic<>(DynamicOpsNBT.a, root), dataVersion, currentDataVersion).getValue();
		return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a(root));
	}
}
