/*
 * Gives int, string and boolean NBT access to Bukkit items and entities, bound to the v1_8_R3
 * server classes. For an item, the stack is turned into an NMS stack, its tag compound is read or
 * edited, and a new Bukkit stack is built from it. For an entity, a new compound is filled by c
 * from the CraftEntity handle; writes then pass that compound to f. applyTags receives three
 * callbacks, one each for int, string and boolean tags, all writing into one compound.
 */
package raltetia.AntiCaps.mlib.nbt.adapters;

import raltetia.AntiCaps.mlib.nbt.TagBuilder;

import net.minecraft.server.v1_8_R3.NBTTagCompound;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class NBTAdapter_v1_8_8 extends NBTAdapter {

	@Override
	public ItemStack applyNBT(ItemStack item, TagBuilder tagBuilder) {
		net.minecraft.server.v1_8_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// An existing tag is edited rather than replaced, so unrelated keys survive and only the
		// builder's names are overwritten.
		NBTTagCompound tagCompound = nmsStack.hasTag() ? nmsStack.getTag() : new NBTTagCompound();
		applyTags(tagBuilder, tag -> {
			tagCompound.setInt(tag.getName(), tag.getValue());
		}, tag -> {
			tagCompound.setString(tag.getName(), tag.getValue());
		}, tag -> {
			tagCompound.setBoolean(tag.getName(), tag.getValue());
		});
		// setTag is needed when the compound was created on the line above; otherwise it never
		// reaches the stack.
		nmsStack.setTag(tagCompound);
		// Callers must keep this returned stack, because the edits are made on the NMS stack and
		// not on the item argument.
		return CraftItemStack.asBukkitCopy(nmsStack);
	}

	@Override
	public Entity applyNBT(Entity entity, TagBuilder tagBuilder) {
		// Only a v1_8_R3 CraftEntity is accepted; any other Entity makes this cast throw
		// ClassCastException.
		CraftEntity craftEntity = (CraftEntity) entity;
		net.minecraft.server.v1_8_R3.Entity nmsEntity = craftEntity.getHandle();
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
		return craftEntity;
	}

	@Override
	public Integer readNBTInt(ItemStack item, String tag) {
		net.minecraft.server.v1_8_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// A stack without a tag yields null here, which the null check below turns into a null
		// result.
		NBTTagCompound tagCompound = nmsStack.getTag();
		return tagCompound != null && tagCompound.hasKey(tag) ? tagCompound.getInt(tag) : null;
	}

	@Override
	public Integer readNBTInt(Entity entity, String tag) {
		net.minecraft.server.v1_8_R3.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.c(tagCompound);
		// The compound is newly created, so it is never null and only the key check is needed; a
		// missing key gives null rather than 0.
		return tagCompound.hasKey(tag) ? tagCompound.getInt(tag) : null;
	}

	@Override
	public String readNBTString(ItemStack item, String tag) {
		net.minecraft.server.v1_8_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.getTag();
		return tagCompound != null && tagCompound.hasKey(tag) ? tagCompound.getString(tag) : null;
	}

	@Override
	public String readNBTString(Entity entity, String tag) {
		net.minecraft.server.v1_8_R3.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.c(tagCompound);
		return tagCompound.hasKey(tag) ? tagCompound.getString(tag) : null;
	}

	@Override
	public Boolean readNBTBoolean(ItemStack item, String tag) {
		net.minecraft.server.v1_8_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.getTag();
		// The result is null rather than false when the tag or the key is absent.
		return tagCompound != null && tagCompound.hasKey(tag) ? tagCompound.getBoolean(tag) : null;
	}

	@Override
	public Boolean readNBTBoolean(Entity entity, String tag) {
		net.minecraft.server.v1_8_R3.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.c(tagCompound);
		return tagCompound.hasKey(tag) ? tagCompound.getBoolean(tag) : null;
	}

}
