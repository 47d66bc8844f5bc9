/*
 * Writes and reads int, string and boolean NBT entries on item stacks and entities for the
 * v1_16_R1 server classes, behind the NBTAdapter methods. Item stacks reach their server tag
 * compound through CraftItemStack, and entities are cast to CraftEntity for the server entity.
 * Entity calls here go through a_ and load. Writes give applyTags three lambdas, one each for int,
 * string and boolean values, that put a value into one compound under the tag's name. Reads return
 * null for an absent key.
 */
package raltetia.AntiCaps.mlib.nbt.adapters;

import raltetia.AntiCaps.mlib.nbt.TagBuilder;

import net.minecraft.server.v1_16_R1.NBTTagCompound;

import org.bukkit.craftbukkit.v1_16_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class NBTAdapter_v1_16_1 extends NBTAdapter {

	@Override
	public ItemStack applyNBT(ItemStack item, TagBuilder builder) {
		net.minecraft.server.v1_16_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// Merging into an existing tag keeps the stack's other keys; an untagged stack starts from
		// an empty compound.
		NBTTagCompound compound = (nmsStack.hasTag() ? nmsStack.getTag() : new NBTTagCompound());

		this.applyTags(builder, t -> compound.setInt(t.getName(), t.getValue()),
				t -> compound.setString(t.getName(), t.getValue()),
				t -> compound.setBoolean(t.getName(), t.getValue()));
		// Required at least for a newly created compound, which is not on the stack yet.
		nmsStack.setTag(compound);

		// Callers must use this returned stack; item is not written to here.
		return CraftItemStack.asBukkitCopy(nmsStack);
	}

	@Override
	public Entity applyNBT(Entity e, TagBuilder builder) {
		// A non-CraftEntity entity throws ClassCastException; a null one fails at getHandle.
		CraftEntity craftEntity = (CraftEntity) e;
		net.minecraft.server.v1_16_R1.Entity nmsEntity = craftEntity.getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		// Save the entity's current data, apply the tags, then load it back
		nmsEntity.a_(compound);

		// Done after nmsEntity.a_ has been given the compound, so a builder tag sharing a key's
		// name replaces that entry before load receives the compound.
		this.applyTags(builder, t -> compound.setInt(t.getName(), t.getValue()),
				t -> compound.setString(t.getName(), t.getValue()),
				t -> compound.setBoolean(t.getName(), t.getValue()));

		nmsEntity.load(compound);

		// The same entity object that was passed in.
		return craftEntity;
	}

	@Override
	public Integer readNBTInt(ItemStack item, String key) {
		net.minecraft.server.v1_16_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = nmsStack.getTag();
		// An untagged stack gives a null compound; a missing key returns null instead of 0.
		return compound != null && compound.hasKey(key) ? compound.getInt(key) : null;
	}

	@Override
	public Integer readNBTInt(Entity e, String key) {
		net.minecraft.server.v1_16_R1.Entity nmsEntity = ((CraftEntity) e).getHandle();
		// Created for each read, so it is never null and only hasKey is tested.
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.a_(compound);
		return compound.hasKey(key) ? compound.getInt(key) : null;
	}

	@Override
	public String readNBTString(ItemStack item, String key) {
		net.minecraft.server.v1_16_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = nmsStack.getTag();
		// Null, not an empty string, for a missing tag or key.
		return compound != null && compound.hasKey(key) ? compound.getString(key) : null;
	}

	@Override
	public String readNBTString(Entity e, String key) {
		net.minecraft.server.v1_16_R1.Entity nmsEntity = ((CraftEntity) e).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.a_(compound);
		return compound.hasKey(key) ? compound.getString(key) : null;
	}

	@Override
	public Boolean readNBTBoolean(ItemStack item, String key) {
		net.minecraft.server.v1_16_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = nmsStack.getTag();
		// Null, not false, for a missing tag or key.
		return compound != null && compound.hasKey(key) ? compound.getBoolean(key) : null;
	}

	@Override
	public Boolean readNBTBoolean(Entity e, String key) {
		net.minecraft.server.v1_16_R1.Entity nmsEntity = ((CraftEntity) e).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.a_(compound);
		// A missing key returns null rather than false.
		return compound.hasKey(key) ? compound.getBoolean(key) : null;
	}

}
