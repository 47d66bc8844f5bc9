/*
 * Adapts NBT reads and writes for Bukkit items and entities to the v1_9_R1 server classes,
 * handling int, string and boolean values. The item paths go through an NMS stack from asNMSCopy
 * and work only on its tag compound. The entity paths take the CraftEntity handle, fill a new
 * compound with c, and on write pass the edited compound to f. A missing key always gives null,
 * never a default value.
 */
package raltetia.AntiCaps.mlib.nbt.adapters;

import raltetia.AntiCaps.mlib.nbt.TagBuilder;

import net.minecraft.server.v1_9_R1.NBTTagCompound;

import org.bukkit.craftbukkit.v1_9_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_9_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class NBTAdapter_v1_9_2 extends NBTAdapter {

	@Override
	public ItemStack applyNBT(ItemStack item, TagBuilder tagBuilder) {
		net.minecraft.server.v1_9_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// When the stack already has a tag, it is reused so that existing keys are kept; for
		// example, {x:"a"} plus string y="b" gives {x:"a",y:"b"}.
		NBTTagCompound tagCompound = nmsStack.hasTag() ? nmsStack.getTag() : new NBTTagCompound();
		// applyTags chooses which of the three callbacks runs for each tag; all of them write into
		// tagCompound.
		applyTags(tagBuilder, tag -> {
			tagCompound.setInt(tag.getName(), tag.getValue());
		}, tag -> {
			tagCompound.setString(tag.getName(), tag.getValue());
		}, tag -> {
			tagCompound.setBoolean(tag.getName(), tag.getValue());
		});
		nmsStack.setTag(tagCompound);
		// The edited data exists only in the returned stack, so ignoring this return value drops
		// the change.
		return CraftItemStack.asBukkitCopy(nmsStack);
	}

	@Override
	public Entity applyNBT(Entity entity, TagBuilder tagBuilder) {
		// The Entity must be a v1_9_R1 CraftEntity, or this cast throws ClassCastException.
		CraftEntity craftEntity = (CraftEntity) entity;
		net.minecraft.server.v1_9_R1.Entity nmsEntity = craftEntity.getHandle();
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
		// The caller's own entity object is returned, since the change goes through its handle.
		return craftEntity;
	}

	
	@Override
	public Integer readNBTInt(ItemStack item, String tag) {
		net.minecraft.server.v1_9_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// getTag is null for a stack with no tag, so the next line checks for null before calling
		// hasKey.
		NBTTagCompound tagCompound = nmsStack.getTag();
		return tagCompound != null && tagCompound.hasKey(tag) ? tagCompound.getInt(tag) : null;
	}

	@Override
	public Integer readNBTInt(Entity entity, String tag) {
		net.minecraft.server.v1_9_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.c(tagCompound);
		return tagCompound.hasKey(tag) ? tagCompound.getInt(tag) : null;
	}

	@Override
	public String readNBTString(ItemStack item, String tag) {
		net.minecraft.server.v1_9_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.getTag();
		return tagCompound != null && tagCompound.hasKey(tag) ? tagCompound.getString(tag) : null;
	}

	@Override
	public String readNBTString(Entity entity, String tag) {
		net.minecraft.server.v1_9_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.c(tagCompound);
		// A null result means the key is absent, which is distinct from a stored empty string.
		return tagCompound.hasKey(tag) ? tagCompound.getString(tag) : null;
	}

	@Override
	public Boolean readNBTBoolean(ItemStack item, String tag) {
		net.minecraft.server.v1_9_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.getTag();
		return tagCompound != null && tagCompound.hasKey(tag) ? tagCompound.getBoolean(tag) : null;
	}

	@Override
	public Boolean readNBTBoolean(Entity entity, String tag) {
		net.minecraft.server.v1_9_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.c(tagCompound);
		return tagCompound.hasKey(tag) ? tagCompound.getBoolean(tag) : null;
	}

}
