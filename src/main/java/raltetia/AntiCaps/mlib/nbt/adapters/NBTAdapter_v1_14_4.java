/*
 * Writes and reads int, string and boolean NBT entries on item stacks and entities for the
 * v1_14_R1 server classes, behind the NBTAdapter methods. CraftItemStack converts item stacks to
 * server stacks so their tag compound can be edited or read, and a cast to CraftEntity gives the
 * server entity. applyTags gets three lambdas, one each for int, string and boolean values, and
 * each lambda writes into a single compound under the tag's name. Reads give null for a missing
 * key.
 */
package raltetia.AntiCaps.mlib.nbt.adapters;

import raltetia.AntiCaps.mlib.nbt.TagBuilder;

import net.minecraft.server.v1_14_R1.NBTTagCompound;

import org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_14_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class NBTAdapter_v1_14_4 extends NBTAdapter {

	@Override
	public ItemStack applyNBT(ItemStack item, TagBuilder builder) {
		net.minecraft.server.v1_14_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// The current tag is kept when present, so existing keys survive and the builder's entries
		// are added or replace keys of the same name; otherwise an empty compound is used.
		NBTTagCompound compound = (nmsStack.hasTag() ? nmsStack.getTag() : new NBTTagCompound());

		this.applyTags(builder, t -> compound.setInt(t.getName(), t.getValue()),
				t -> compound.setString(t.getName(), t.getValue()),
				t -> compound.setBoolean(t.getName(), t.getValue()));
		// Attaching is required at least for a compound created just above.
		nmsStack.setTag(compound);

		// Callers must take this returned stack; item is not written to here.
		return CraftItemStack.asBukkitCopy(nmsStack);
	}

	@Override
	public Entity applyNBT(Entity e, TagBuilder builder) {
		// ClassCastException for an entity that is not a CraftEntity; a null entity fails on
		// getHandle.
		CraftEntity craftEntity = (CraftEntity) e;
		net.minecraft.server.v1_14_R1.Entity nmsEntity = craftEntity.getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		// Save the entity's current data, apply the tags, then load it back
		nmsEntity.c(compound);

		// Ordered after nmsEntity.c so that a builder tag with the same name as an existing key
		// wins in the compound passed to f.
		this.applyTags(builder, t -> compound.setInt(t.getName(), t.getValue()),
				t -> compound.setString(t.getName(), t.getValue()),
				t -> compound.setBoolean(t.getName(), t.getValue()));

		nmsEntity.f(compound);

		// The argument object itself is returned.
		return craftEntity;
	}

	@Override
	public Integer readNBTInt(ItemStack item, String key) {
		net.minecraft.server.v1_14_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = nmsStack.getTag();
		// Null from getTag means an untagged stack; a missing key returns null, never 0.
		return compound != null && compound.hasKey(key) ? compound.getInt(key) : null;
	}

	@Override
	public Integer readNBTInt(Entity e, String key) {
		net.minecraft.server.v1_14_R1.Entity nmsEntity = ((CraftEntity) e).getHandle();
		// A new compound per call is never null, so only hasKey is checked.
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.c(compound);
		return compound.hasKey(key) ? compound.getInt(key) : null;
	}

	@Override
	public String readNBTString(ItemStack item, String key) {
		net.minecraft.server.v1_14_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = nmsStack.getTag();
		// Null, not an empty string, when the tag or key is missing.
		return compound != null && compound.hasKey(key) ? compound.getString(key) : null;
	}

	@Override
	public String readNBTString(Entity e, String key) {
		net.minecraft.server.v1_14_R1.Entity nmsEntity = ((CraftEntity) e).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.c(compound);
		return compound.hasKey(key) ? compound.getString(key) : null;
	}

	@Override
	public Boolean readNBTBoolean(ItemStack item, String key) {
		net.minecraft.server.v1_14_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = nmsStack.getTag();
		// Null, not false, when the tag or key is missing.
		return compound != null && compound.hasKey(key) ? compound.getBoolean(key) : null;
	}

	@Override
	public Boolean readNBTBoolean(Entity e, String key) {
		net.minecraft.server.v1_14_R1.Entity nmsEntity = ((CraftEntity) e).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.c(compound);
		// A missing key returns null rather than false.
		return compound.hasKey(key) ? compound.getBoolean(key) : null;
	}

}
