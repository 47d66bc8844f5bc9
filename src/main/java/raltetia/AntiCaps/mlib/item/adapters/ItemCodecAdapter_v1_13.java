/*
 * Converts Bukkit items to compressed NBT bytes and back using the server's v1_13_R1 classes. save
 * stamps currentDataVersion into the compound. load reads that stamp and runs the ITEM_STACK
 * datafixer when the stored version is older before building the stack. isAvailable keeps the base
 * default.
 */
package raltetia.AntiCaps.mlib.item.adapters;

import com.mojang.datafixers.Dynamic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.minecraft.server.v1_13_R1.DataConverterRegistry;
import net.minecraft.server.v1_13_R1.DataConverterTypes;
import net.minecraft.server.v1_13_R1.DynamicOpsNBT;
import net.minecraft.server.v1_13_R1.NBTCompressedStreamTools;
import net.minecraft.server.v1_13_R1.NBTTagCompound;

import org.bukkit.craftbukkit.v1_13_R1.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;

/**
 * v1_13_R1 adapter. Items stored under an older data version are run through the datafixer
 * before loading.
 */
public class ItemCodecAdapter_v1_13 extends ItemCodecAdapter {

	@Override
	public byte[] save(ItemStack item, int currentDataVersion) throws Exception {
		NBTTagCompound nbt = new NBTTagCompound();
		CraftItemStack.asNMSCopy(item).save(nbt);
		// The stamp is written after the item's own save, so load later sees the version the bytes
		// were written under.
		nbt.setInt(DATA_VERSION, currentDataVersion);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		NBTCompressedStreamTools.a(nbt, out);
		return out.toByteArray();
	}

	@Override
	public ItemStack load(byte[] data, int currentDataVersion) throws Exception {
		NBTTagCompound nbt = NBTCompressedStreamTools.a(new ByteArrayInputStream(data));

		// A missing key reads as 0, which the check below treats as unknown and skips.
		int dataVersion = nbt.hasKey(DATA_VERSION) ? nbt.getInt(DATA_VERSION) : 0;
		// With current 200, a stamp of 100 is fixed from 100 to 200; a stamp of 200, 300 or 0
		// loads unchanged.
		if (dataVersion > 0 && dataVersion < currentDataVersion) {
			nbt = (NBTTagCompound) DataConverterRegistry.a()
					.update(DataConverterTypes.ITEM_STACK, new Dynamic(DynamicOpsNBT.a, nbt), dataVersion, currentDataVersion)
					.getValue();
		}

		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_13_R1.ItemStack.a(nbt));
	}
}
