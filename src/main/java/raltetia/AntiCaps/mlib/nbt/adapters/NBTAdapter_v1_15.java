/*
 * Writes and reads int, string and boolean NBT entries on item stacks and entities for the
 * v1_15_R1 server classes, behind the NBTAdapter methods. Item stacks go through CraftItemStack to
 * reach their server tag compound, and entities are cast to CraftEntity for the server entity.
 * Writes supply applyTags with three lambdas, split by value type, that each put a value into one
 * compound under the tag's name. Reads answer null when the key is not there.
 */
package raltetia.AntiCaps.mlib.nbt.adapters;

import raltetia.AntiCaps.mlib.nbt.TagBuilder;

import net.minecraft.server.v1_15_R1.NBTTagCompound;

import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class NBTAdapter_v1_15 extends NBTAdapter {

	@Override
	public ItemStack applyNBT(ItemStack item, TagBuilder builder) {
		net.minecraft.server.v1_15_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// An existing tag is merged into rather than replaced, so unrelated keys on the stack
		// remain; with no tag an empty compound is used.
		NBTTagCompound compound = (nmsStack.hasTag() ? nmsStack.getTag() : new NBTTagCompound());

		this.applyTags(builder, t -> compound.setInt(t.getName(), t.getValue()),
				t -> compound.setString(t.getName(), t.getValue()),
				t -> compound.setBoolean(t.getName(), t.getValue()));
		// Needed at least when the compound is new and not yet on the stack.
		nmsStack.setTag(compound);

		// Use the returned stack; item is not written to here.
		return CraftItemStack.asBukkitCopy(nmsStack);
	}

	@Override
	public Entity applyNBT(Entity e, TagBuilder builder) {
		// Entities other than CraftEntity throw ClassCastException here, and null fails at
		// getHandle.
		CraftEntity craftEntity = (CraftEntity) e;
		net.minecraft.server.v1_15_R1.Entity nmsEntity = craftEntity.getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		// Save the entity's current data, apply the tags, then load it back
		nmsEntity.c(compound);

		// Coming after nmsEntity.c, these writes overwrite any same-named key already in the
		// compound before f gets it.
		this.applyTags(builder, t -> compound.setInt(t.getName(), t.getValue()),
				t -> compound.setString(t.getName(), t.getValue()),
				t -> compound.setBoolean(t.getName(), t.getValue()));

		nmsEntity.f(compound);

		// Returns the caller's own entity object.
		return craftEntity;
	}

	@Override
	public Integer readNBTInt(ItemStack item, String key) {
		net.minecraft.server.v1_15_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = nmsStack.getTag();
		// Guards against an untagged stack's null compound; a missing key gives null, not 0.
		return compound != null && compound.hasKey(key) ? compound.getInt(key) : null;
	}

	@Override
	public Integer readNBTInt(Entity e, String key) {
		net.minecraft.server.v1_15_R1.Entity nmsEntity = ((CraftEntity) e).getHandle();
		// Fresh on each read, so never null; only the key check remains.
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.c(compound);
		return compound.hasKey(key) ? compound.getInt(key) : null;
	}

	@Override
	public String readNBTString(ItemStack item, String key) {
		net.minecraft.server.v1_15_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = nmsStack.getTag();
		// Missing tag or key yields null rather than an empty string.
		return compound != null && compound.hasKey(key) ? compound.getString(key) : null;
	}

	@Override
	public String readNBTString(Entity e, String key) {
		net.minecraft.server.v1_15_R1.Entity nmsEntity = ((CraftEntity) e).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.c(compound);
		return compound.hasKey(key) ? compound.getString(key) : null;
	}

	@Override
	public Boolean readNBTBoolean(ItemStack item, String key) {
		net.minecraft.server.v1_15_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = nmsStack.getTag();
		// Missing tag or key yields null rather than false.
		return compound != null && compound.hasKey(key) ? compound.getBoolean(key) : null;
	}

	@Override
	public Boolean readNBTBoolean(Entity e, String key) {
		net.minecraft.server.v1_15_R1.Entity nmsEntity = ((CraftEntity) e).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.c(compound);
		// A missing key returns null rather than false.
		return compound.hasKey(key) ? compound.getBoolean(key) : null;
	}

}
