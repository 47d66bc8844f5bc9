/*
 * Gets and sets int, string and boolean NBT entries on Bukkit items and entities using the
 * v1_16_R3 server classes. For items the work happens on an NMS copy, and a fresh Bukkit stack
 * carries the result back. For entities the live object is edited and then returned. Writes fill
 * one NBTTagCompound through three applyTags callbacks, one each for int, string and boolean tags.
 * Reads give null for absent values rather than a default.
 */
package raltetia.AntiCaps.mlib.nbt.adapters;

import raltetia.AntiCaps.mlib.nbt.TagBuilder;

import net.minecraft.server.v1_16_R3.NBTTagCompound;

import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class NBTAdapter_v1_16_4 extends NBTAdapter {

	@Override
	public ItemStack applyNBT(ItemStack item, TagBuilder tagBuilder) {
		net.minecraft.server.v1_16_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// When the stack already has a compound, that compound is edited, so its other keys
		// survive. A builder key with the same name overwrites the old value, for example an int a
		// of 1 becoming 5.
		NBTTagCompound tagCompound = nmsStack.hasTag() ? nmsStack.getTag() : new NBTTagCompound();

		applyTags(tagBuilder, intTag -> tagCompound.setInt(intTag.getName(), intTag.getValue()),
				stringTag -> tagCompound.setString(stringTag.getName(), stringTag.getValue()),
				booleanTag -> tagCompound.setBoolean(booleanTag.getName(), booleanTag.getValue()));

		// setTag ties a newly created compound to the stack. Without it, those writes would be
		// lost.
		nmsStack.setTag(tagCompound);

		// The caller's stack is not the one returned, so the result must be taken from this value.
		return CraftItemStack.asBukkitCopy(nmsStack);
	}

	@Override
	public Entity applyNBT(Entity entity, TagBuilder tagBuilder) {
		// The cast requires a CraftEntity. Any other Entity implementation fails here with
		// ClassCastException.
		CraftEntity craftEntity = (CraftEntity) entity;
		net.minecraft.server.v1_16_R3.Entity nmsEntity = craftEntity.getHandle();

		NBTTagCompound compound = new NBTTagCompound();
		// a_ runs before applyTags, so the builder's entries are layered on top of what a_ put in
		// the compound. load then receives the combined compound.
		nmsEntity.a_(compound);
		applyTags(tagBuilder, intTag -> compound.setInt(intTag.getName(), intTag.getValue()),
				stringTag -> compound.setString(stringTag.getName(), stringTag.getValue()),
				booleanTag -> compound.setBoolean(booleanTag.getName(), booleanTag.getValue()));

		nmsEntity.load(compound);

		return craftEntity;
	}

	/**
	 * Returns null if the stack has no compound at all or the key is absent. Otherwise getInt's
	 * value is boxed to Integer.
	 */
	@Override
	public Integer readNBTInt(ItemStack item, String tag) {
		net.minecraft.server.v1_16_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.getTag();

		return (tagCompound == null || !tagCompound.hasKey(tag)) ? null : tagCompound.getInt(tag);
	}

	/**
	 * No null guard is needed because the compound is created here and filled by a_.
	 */
	@Override
	public Integer readNBTInt(Entity entity, String tag) {
		net.minecraft.server.v1_16_R3.Entity nmsEntity = ((CraftEntity) entity).getHandle();

		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.a_(tagCompound);

		return !tagCompound.hasKey(tag) ? null : tagCompound.getInt(tag);
	}

	@Override
	public String readNBTString(ItemStack item, String tag) {
		net.minecraft.server.v1_16_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.getTag();

		// A present key yields getString's value, while both missing cases yield null.
		return (tagCompound == null || !tagCompound.hasKey(tag)) ? null : tagCompound.getString(tag);
	}

	@Override
	public String readNBTString(Entity entity, String tag) {
		net.minecraft.server.v1_16_R3.Entity nmsEntity = ((CraftEntity) entity).getHandle();

		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.a_(tagCompound);

		return !tagCompound.hasKey(tag) ? null : tagCompound.getString(tag);
	}

	@Override
	public Boolean readNBTBoolean(ItemStack item, String tag) {
		net.minecraft.server.v1_16_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.getTag();

		// Boolean result: a stored false gives Boolean.FALSE, and no value gives null.
		return (tagCompound == null || !tagCompound.hasKey(tag)) ? null : tagCompound.getBoolean(tag);
	}

	@Override
	public Boolean readNBTBoolean(Entity entity, String tag) {
		net.minecraft.server.v1_16_R3.Entity nmsEntity = ((CraftEntity) entity).getHandle();

		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.a_(tagCompound);

		return !tagCompound.hasKey(tag) ? null : tagCompound.getBoolean(tag);
	}

}
