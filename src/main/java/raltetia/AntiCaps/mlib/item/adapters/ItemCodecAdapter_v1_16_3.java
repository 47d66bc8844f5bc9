/*
 * Serializes a Bukkit item stack to a byte array and restores it with the same flow as the other
 * adapters, built against the v1_16_R2 server classes. The saved compound carries a "DataVersion"
 * entry. load compares that entry with the version passed in and upgrades only older data before
 * rebuilding the item.
 */
package raltetia.AntiCaps.mlib.item.adapters;

import com.mojang.serialization.Dynamic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.minecraft.server.v1_16_R2.DataConverterRegistry;
import net.minecraft.server.v1_16_R2.DataConverterTypes;
import net.minecraft.server.v1_16_R2.DynamicOpsNBT;
import net.minecraft.server.v1_16_R2.NBTCompressedStreamTools;
import net.minecraft.server.v1_16_R2.NBTTagCompound;

import org.bukkit.craftbukkit.v1_16_R2.inventory.CraftItemStack;

public class ItemCodecAdapter_v1_16_3 extends ItemCodecAdapter {
	@Override
	public byte[] save(org.bukkit.inventory.ItemStack item, int currentDataVersion) throws Exception {
		NBTTagCompound root = new NBTTagCompound();
		CraftItemStack.asNMSCopy(item).save(root);
		// load depends on this entry; without it, saved bytes would read back as version 0 and
		// never be converted.
		root.setInt("DataVersion", currentDataVersion);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		NBTCompressedStreamTools.a(root, baos);
		return baos.toByteArray();
	}

	@Override
	public org.bukkit.inventory.ItemStack load(byte[] data, int currentDataVersion) throws Exception {
		NBTTagCompound root = NBTCompressedStreamTools.a(new ByteArrayInputStream(data));
		int dataVersion = root.hasKey("DataVersion") ? root.getInt("DataVersion") : 0;
		// Only a positive stored version below the current one reaches update, which runs from the
		// stored version to the current one.
		if (dataVersion > 0 && dataVersion < currentDataVersion)
			root = (NBTTagCompound) DataConverterRegistry.a().update(DataConverterTypes.ITEM_STACK,
					new Dynamic<>(DynamicOpsNBT.a, root), dataVersion, currentDataVersion).getValue();
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_16_R2.ItemStack.a(root));
	}
}
