/*
 * Turns a Bukkit ItemStack into compressed NBT bytes carrying a data version, and turns such bytes
 * back into a Bukkit item. load reads the stamp that save wrote and passes the tag through the
 * data fixer when the stamp is older than the version supplied, so the item is always rebuilt from
 * a tag at the current version.
 */
package raltetia.AntiCaps.mlib.item.adapters;

import com.mojang.serialization.Dynamic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.minecraft.nbt.DynamicOpsNBT;
import net.minecraft.nbt.NBTCompressedStreamTools;
import net.minecraft.nbt.NBTReadLimiter;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.datafix.DataConverterRegistry;
import net.minecraft.util.datafix.fixes.DataConverterTypes;

import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;

public class ItemCodecAdapter_v1_20_4 extends ItemCodecAdapter {
	@Override
	public byte[] save(ItemStack item, int currentDataVersion) throws Exception {
		// NMS: ItemStack.b(CompoundTag).
		NBTTagCompound root = new NBTTagCompound();
		// The item is written into a fresh root compound through a server-side copy, so the Bukkit
		// item passed in is not modified.
		CraftItemStack.asNMSCopy(item).b(root);
		root.a("DataVersion", currentDataVersion);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		NBTCompressedStreamTools.a(root, out);
		return out.toByteArray();
	}

	@Override
	public ItemStack load(byte[] data, int currentDataVersion) throws Exception {
		// NMS: NbtIo.readCompressed(InputStream, NbtAccounter) and
		// ItemStack.a(CompoundTag).
		NBTTagCompound root = NBTCompressedStreamTools.a(new ByteArrayInputStream(data), NBTReadLimiter.a());
		int stored = root.e("DataVersion") ? root.h("DataVersion") : 0;
		// The fixer runs over a Dynamic built on the plain NBT ops, and its getValue is cast back
		// to a compound. That cast throws ClassCastException if the fixed value is not one.
		if (stored > 0 && stored < currentDataVersion)
			root = (NBTTagCompound) DataConverterRegistry.a()
					.update(DataConverterTypes.t, new Dynamic<>(DynamicOpsNBT.a, root), stored, currentDataVersion)
					.getValue();
		return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a(root));
	}
}
