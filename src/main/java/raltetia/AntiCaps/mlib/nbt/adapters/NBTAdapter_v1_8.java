/*
 * Reads and writes int, string and boolean NBT values on Bukkit item stacks and entities through
 * the v1_8_R1 server classes. Item methods convert the stack with CraftItemStack.asNMSCopy and
 * then read or replace its tag compound. Entity methods work through the CraftEntity handle and
 * fill a fresh compound with c before reading or writing it. Writes pass applyTags three
 * callbacks, one per value type, that all target the same compound.
 */
package raltetia.AntiCaps.mlib.nbt.adapters;

import raltetia.AntiCaps.mlib.nbt.TagBuilder;

import net.minecraft.server.v1_8_R1.NBTTagCompound;

import org.bukkit.craftbukkit.v1_8_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_8_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class NBTAdapter_v1_8 extends NBTAdapter {

	@Override
	public ItemStack applyNBT(ItemStack item, TagBuilder tagBuilder) {
		// The item result is whatever asBukkitCopy builds, not the item passed in, so callers must
		// use the returned stack.
		net.minecraft.server.v1_8_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// Reusing an existing tag keeps keys the builder does not mention, and a key with the same
		// name is overwritten; for example, tag {a:1} plus int b=2 gives {a:1,b:2}.
		NBTTagCompound tagCompound = nmsStack.hasTag() ? nmsStack.getTag() : new NBTTagCompound();
		applyTags(tagBuilder, tag -> {
			tagCompound.setInt(tag.getName(), tag.getValue());
		}, tag -> {
			tagCompound.setString(tag.getName(), tag.getValue());
		}, tag -> {
			tagCompound.setBoolean(tag.getName(), tag.getValue());
		});
		// This call attaches the compound when it was newly created above; without it those writes
		// would be lost.
		nmsStack.setTag(tagCompound);
		return CraftItemStack.asBukkitCopy(nmsStack);
	}

	@Override
	public Entity applyNBT(Entity entity, TagBuilder tagBuilder) {
		// The cast throws ClassCastException for any Entity that is not a v1_8_R1 CraftEntity.
		CraftEntity craftEntity = (CraftEntity) entity;
		net.minecraft.server.v1_8_R1.Entity nmsEntity = craftEntity.getHandle();
		// Copy the entity's data into the compound, change it, then load it back
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.c(compound);
		applyTags(tagBuilder, tag -> {
			compound.setInt(tag.getName(), tag.getValue());
		}, tag -> {
			compound.setString(tag.getName(), tag.getValue());
		}, tag -> {
			compound.setBoolean(tag.getName(), tag.getValue());
		});
		nmsEntity.f(compound);
		// The method returns the object that was passed in, so the return value only allows
		// chaining.
		return craftEntity;
	}


	@Override
	public Integer readNBTInt(ItemStack item, String tag) {
		net.minecraft.server.v1_8_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// getTag can be null for a stack with no tag, so null is checked before hasKey.
		NBTTagCompound tagCompound = nmsStack.getTag();
		return tagCompound != null && tagCompound.hasKey(tag) ? tagCompound.getInt(tag) : null;
	}

	@Override
	public Integer readNBTInt(Entity entity, String tag) {
		net.minecraft.server.v1_8_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.c(tagCompound);
		return tagCompound.hasKey(tag) ? tagCompound.getInt(tag) : null;
	}

	@Override
	public String readNBTString(ItemStack item, String tag) {
		net.minecraft.server.v1_8_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.getTag();
		return tagCompound != null && tagCompound.hasKey(tag) ? tagCompound.getString(tag) : null;
	}

	@Override
	public String readNBTString(Entity entity, String tag) {
		net.minecraft.server.v1_8_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.c(tagCompound);
		return tagCompound.hasKey(tag) ? tagCompound.getString(tag) : null;
	}

	@Override
	public Boolean readNBTBoolean(ItemStack item, String tag) {
		net.minecraft.server.v1_8_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.getTag();
		return tagCompound != null && tagCompound.hasKey(tag) ? tagCompound.getBoolean(tag) : null;
	}

	@Override
	public Boolean readNBTBoolean(Entity entity, String tag) {
		net.minecraft.server.v1_8_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.c(tagCompound);
		// Returns null when the key is missing, which callers can tell apart from a stored false.
		return tagCompound.hasKey(tag) ? tagCompound.getBoolean(tag) : null;
	}

}
