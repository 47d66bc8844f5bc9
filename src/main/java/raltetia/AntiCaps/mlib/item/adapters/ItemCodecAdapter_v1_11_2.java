/*
 * Converts Bukkit items to compressed NBT bytes and back using the server's v1_11_R1 classes. save
 * copies the item into a fresh compound and stamps the data version; load builds the stack through
 * the NBT constructor and ignores any stored version.
 */
package raltetia.AntiCaps.mlib.item.adapters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.minecraft.server.v1_11_R1.NBTCompressedStreamTools;
import net.minecraft.server.v1_11_R1.NBTTagCompound;

import org.bukkit.craftbukkit.v1_11_R1.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;

/** v1_11_R1 adapter. Loads without a data version update pass. */
public class ItemCodecAdapter_v1_11_2 extends ItemCodecAdapter {

	@Override
	public byte[] save(ItemStack item, int currentDataVersion) throws Exception {
		NBTTagCompound nbt = new NBTTagCompound();
		CraftItemStack.asNMSCopy(item).save(nbt);
		// The version is written after the item's own save, so it replaces any DataVersion key the
		// save produced.
		nbt.setInt(DATA_VERSION, currentDataVersion);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		NBTCompressedStreamTools.a(nbt, out);
		return out.toByteArray();
	}

	@Override
	public ItemStack load(byte[] data, int currentDataVersion) throws Exception {
		NBTTagCompound nbt = NBTCompressedStreamTools.a(new ByteArrayInputStream(data));
		// No datafixer step runs, so the compound is used exactly as stored.
		return CraftItemStack.asBukkitCopy(new net.minecraft.server.v1_11_R1.ItemStack(nbt));
	}

	@Override
	public boolean isAvailable() {
		return true;
	}
}
