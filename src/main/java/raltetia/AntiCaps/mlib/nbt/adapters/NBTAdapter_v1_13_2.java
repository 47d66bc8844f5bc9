/*
 * Writes and reads int, string and boolean NBT entries on item stacks and entities for the
 * v1_13_R2 server classes, behind the NBTAdapter methods. Item stacks pass through CraftItemStack
 * to their server tag compound, and entities are cast to CraftEntity to reach the server entity.
 * For writes, applyTags receives three lambdas that each store a value of one type into a single
 * compound under the tag's name. Reads return null whenever the key is missing.
 */
package raltetia.AntiCaps.mlib.nbt.adapters;

import raltetia.AntiCaps.mlib.nbt.TagBuilder;

import net.minecraft.server.v1_13_R2.NBTTagCompound;

import org.bukkit.craftbukkit.v1_13_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_13_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class NBTAdapter_v1_13_2 extends NBTAdapter {

	@Override
	public ItemStack applyNBT(ItemStack item, TagBuilder builder) {
		net.minecraft.server.v1_13_R2.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// Reusing an existing tag keeps the stack's other keys and merges the builder's entries
		// into them; an untagged stack gets an empty compound.
		NBTTagCompound compound = (nmsStack.hasTag() ? nmsStack.getTag() : new NBTTagCompound());

		this.applyTags(builder, t -> compound.setInt(t.getName(), t.getValue()),
				t -> compound.setString(t.getName(), t.getValue()),
				t -> compound.setBoolean(t.getName(), t.getValue()));
		// Required at least when the compound was newly created, since nothing has attached it
		// yet.
		nmsStack.setTag(compound);

		// Callers must use the returned stack; item is never written to here.
		return CraftItemStack.asBukkitCopy(nmsStack);
	}

	@Override
	public Entity applyNBT(Entity e, TagBuilder builder) {
		// Throws ClassCastException for an entity that is not a CraftEntity; a null entity fails
		// at getHandle.
		CraftEntity craftEntity = (CraftEntity) e;
		net.minecraft.server.v1_13_R2.Entity nmsEntity = craftEntity.getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		// Save the entity's current data, apply the tags, then load it back
		nmsEntity.c(compound);

		// Because these writes follow nmsEntity.c, a builder tag named like an existing key
		// overwrites that entry in the compound later handed to f.
		this.applyTags(builder, t -> compound.setInt(t.getName(), t.getValue()),
				t -> compound.setString(t.getName(), t.getValue()),
				t -> compound.setBoolean(t.getName(), t.getValue()));

		nmsEntity.f(compound);

		// The same object the caller passed in.
		return craftEntity;
	}

	@Override
	public Integer readNBTInt(ItemStack item, String key) {
		net.minecraft.server.v1_13_R2.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = nmsStack.getTag();
		// Both guards matter: an untagged stack gives a null compound, and a missing key gives
		// null instead of 0.
		return compound != null && compound.hasKey(key) ? compound.getInt(key) : null;
	}

	@Override
	public Integer readNBTInt(Entity e, String key) {
		net.minecraft.server.v1_13_R2.Entity nmsEntity = ((CraftEntity) e).getHandle();
		// Built anew on each read, so it is never null; only the key needs checking.
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.c(compound);
		return compound.hasKey(key) ? compound.getInt(key) : null;
	}

	@Override
	public String readNBTString(ItemStack item, String key) {
		net.minecraft.server.v1_13_R2.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = nmsStack.getTag();
		// Missing tag or key gives null, not an empty string.
		return compound != null && compound.hasKey(key) ? compound.getString(key) : null;
	}

	@Override
	public String readNBTString(Entity e, String key) {
		net.minecraft.server.v1_13_R2.Entity nmsEntity = ((CraftEntity) e).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.c(compound);
		return compound.hasKey(key) ? compound.getString(key) : null;
	}

	@Override
	public Boolean readNBTBoolean(ItemStack item, String key) {
		net.minecraft.server.v1_13_R2.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = nmsStack.getTag();
		// Missing tag or key gives null, not false.
		return compound != null && compound.hasKey(key) ? compound.getBoolean(key) : null;
	}

	@Override
	public Boolean readNBTBoolean(Entity e, String key) {
		net.minecraft.server.v1_13_R2.Entity nmsEntity = ((CraftEntity) e).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.c(compound);
		// A missing key returns null rather than false.
		return compound.hasKey(key) ? compound.getBoolean(key) : null;
	}

}
