/*
 * Round-trips a Bukkit ItemStack through bytes on the v1_8_R3 server. save writes a server-side
 * copy into a fresh compound, adds DataVersion and serializes it with NBTCompressedStreamTools.a.
 * load reads the compound back with the matching read overload and rebuilds the stack with
 * createStack.
 */
package raltetia.AntiCaps.mlib.item.adapters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.minecraft.server.v1_8_R3.NBTCompressedStreamTools;
import net.minecraft.server.v1_8_R3.NBTTagCompound;

import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;

/**
 * 1.8.8:
 *   Same round-trip approach as 1.8/1.8.3, using net.minecraft.server.v1_8_R3.
 */
public class ItemCodecAdapter_v1_8_8 extends ItemCodecAdapter {

    @Override
    public byte[] save(ItemStack item, int currentDataVersion) throws Exception {
        NBTTagCompound root = new NBTTagCompound();
        // asNMSCopy leaves the caller's Bukkit item untouched, and save then writes the copy's
        // fields into root.
        CraftItemStack.asNMSCopy(item).save(root);
        root.setInt("DataVersion", currentDataVersion);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NBTCompressedStreamTools.a(root, out);
        return out.toByteArray();
    }

    @Override
    public ItemStack load(byte[] data, int currentDataVersion) throws Exception {
        NBTTagCompound root = NBTCompressedStreamTools.a(new ByteArrayInputStream(data));
        // asBukkitCopy hands the rebuilt server stack back to the caller as a Bukkit ItemStack.
        return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_8_R3.ItemStack.createStack(root));
    }

    @Override
    public boolean isAvailable() {
        // Returns true with no runtime check, so this adapter always reports itself usable.
        return true;
    }
}
