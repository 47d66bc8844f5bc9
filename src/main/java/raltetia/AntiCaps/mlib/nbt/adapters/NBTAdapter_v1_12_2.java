/*
 * Stores and fetches int, string and boolean NBT values on Bukkit item stacks and entities using
 * the v1_12_R1 server classes. Item writes copy the stack to NMS form, edit or create its tag
 * compound, attach it, and build a new Bukkit stack from it. Entity writes fill a fresh compound
 * with c from the CraftEntity handle, edit it through applyTags, and hand it to f. Reads mirror
 * these paths and return null when the key is absent.
 */
package raltetia.AntiCaps.mlib.nbt.adapters;

import raltetia.AntiCaps.mlib.nbt.TagBuilder;

import net.minecraft.server.v1_12_R1.NBTTagCompound;

import org.bukkit.craftbukkit.v1_12_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class NBTAdapter_v1_12_2 extends NBTAdapter {

	@Override
	public ItemStack applyNBT(ItemStack item, TagBuilder tagBuilder) {
		net.minecraft.server.v1_12_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// The existing tag is kept so that keys the builder does not touch stay as they are, while
		// same-named keys take the new value.
		NBTTagCompound tagCompound = nmsStack.hasTag() ? nmsStack.getTag() : new NBTTagCompound();
		applyTags(tagBuilder, tag -> {
			tagCompound.setInt(tag.getName(), tag.getValue());
		}, tag -> {
			tagCompound.setString(tag.getName(), tag.getValue());
		}, tag -> {
			tagCompound.setBoolean(tag.getName(), tag.getValue());
		});
		// setTag makes a newly created compound part of the stack; for a reused compound it sets
		// the same object again.
		nmsStack.setTag(tagCompound);
		// The result is a different object from the item argument, so callers must use the
		// returned stack.
		return CraftItemStack.asBukkitCopy(nmsStack);
	}

	@Override
	public Entity applyNBT(Entity entity, TagBuilder tagBuilder) {
		// Any Entity that is not a v1_12_R1 CraftEntity makes this cast throw ClassCastException.
		CraftEntity craftEntity = (CraftEntity) entity;
		net.minecraft.server.v1_12_R1.Entity nmsEntity = craftEntity.getHandle();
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
		// The method returns the argument itself, not a new entity.
		return craftEntity;
	}

	@Override
	public Integer readNBTInt(ItemStack item, String tag) {
		net.minecraft.server.v1_12_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.getTag();
		// Both the null check and hasKey must pass; otherwise the boxed result is null rather than
		// 0.
		return tagCompound != null && tagCompound.hasKey(tag) ? tagCompound.getInt(tag) : null;
	}

	@Override
	public Integer readNBTInt(Entity entity, String tag) {
		net.minecraft.server.v1_12_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.c(tagCompound);
		return tagCompound.hasKey(tag) ? tagCompound.getInt(tag) : null;
	}

	@Override
	public String readNBTString(ItemStack item, String tag) {
		net.minecraft.server.v1_12_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.getTag();
		return tagCompound != null && tagCompound.hasKey(tag) ? tagCompound.getString(tag) : null;
	}

	@Override
	public String readNBTString(Entity entity, String tag) {
		net.minecraft.server.v1_12_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.c(tagCompound);
		return tagCompound.hasKey(tag) ? tagCompound.getString(tag) : null;
	}

	@Override
	public Boolean readNBTBoolean(ItemStack item, String tag) {
		net.minecraft.server.v1_12_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.getTag();
		return tagCompound != null && tagCompound.hasKey(tag) ? tagCompound.getBoolean(tag) : null;
	}

	@Override
	public Boolean readNBTBoolean(Entity entity, String tag) {
		net.minecraft.server.v1_12_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.c(tagCompound);
		// The compound built by c is never null, so a missing key is the only case that returns
		// null instead of false.
		return tagCompound.hasKey(tag) ? tagCompound.getBoolean(tag) : null;
	}

}
