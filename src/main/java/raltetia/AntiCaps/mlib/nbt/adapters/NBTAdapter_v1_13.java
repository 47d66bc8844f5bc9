/*
 * Writes and reads int, string and boolean NBT entries on item stacks and entities for the
 * v1_13_R1 server classes, behind the NBTAdapter methods. Item stacks are turned into server
 * stacks through CraftItemStack so their tag compound can be used, and entities are cast to
 * CraftEntity to reach the server entity. Writes pass applyTags three lambdas, one each for int,
 * string and boolean values, and each lambda puts its value into one shared compound under the
 * tag's name. Reads return null when the key is missing.
 */
package raltetia.AntiCaps.mlib.nbt.adapters;

import raltetia.AntiCaps.mlib.nbt.TagBuilder;

import net.minecraft.server.v1_13_R1.NBTTagCompound;

import org.bukkit.craftbukkit.v1_13_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_13_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class NBTAdapter_v1_13 extends NBTAdapter {

	@Override
	public ItemStack applyNBT(ItemStack item, TagBuilder builder) {
		net.minecraft.server.v1_13_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// An existing tag is reused, so the builder's entries merge with the keys already on the
		// stack; a stack without a tag starts from an empty compound.
		NBTTagCompound compound = (nmsStack.hasTag() ? nmsStack.getTag() : new NBTTagCompound());

		this.applyTags(builder, t -> compound.setInt(t.getName(), t.getValue()),
				t -> compound.setString(t.getName(), t.getValue()),
				t -> compound.setBoolean(t.getName(), t.getValue()));
		// Attaches the compound, which is required at least when it was freshly created above.
		nmsStack.setTag(compound);

		// Callers must use the returned stack; item itself is never written to here.
		return CraftItemStack.asBukkitCopy(nmsStack);
	}

	@Override
	public Entity applyNBT(Entity e, TagBuilder builder) {
		// A non-CraftEntity argument fails this cast with ClassCastException, and a null one fails
		// at getHandle.
		CraftEntity craftEntity = (CraftEntity) e;
		net.minecraft.server.v1_13_R1.Entity nmsEntity = craftEntity.getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		// Save the entity's current data, apply the tags, then load it back
		nmsEntity.c(compound);

		// These writes run after nmsEntity.c has been given the compound, so a builder tag whose
		// name matches a key already present replaces it before f receives the compound.
		this.applyTags(builder, t -> compound.setInt(t.getName(), t.getValue()),
				t -> compound.setString(t.getName(), t.getValue()),
				t -> compound.setBoolean(t.getName(), t.getValue()));

		nmsEntity.f(compound);

		// Returns the same object that was passed in.
		return craftEntity;
	}

	@Override
	public Integer readNBTInt(ItemStack item, String key) {
		net.minecraft.server.v1_13_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = nmsStack.getTag();
		// getTag can be null for an untagged stack, and a missing key yields null rather than 0,
		// so callers can tell absent from zero.
		return compound != null && compound.hasKey(key) ? compound.getInt(key) : null;
	}

	@Override
	public Integer readNBTInt(Entity e, String key) {
		net.minecraft.server.v1_13_R1.Entity nmsEntity = ((CraftEntity) e).getHandle();
		// A fresh compound is built for every read, so it is never null and only the key check is
		// needed.
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.c(compound);
		return compound.hasKey(key) ? compound.getInt(key) : null;
	}

	@Override
	public String readNBTString(ItemStack item, String key) {
		net.minecraft.server.v1_13_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = nmsStack.getTag();
		// No tag or no key gives null, not an empty string.
		return compound != null && compound.hasKey(key) ? compound.getString(key) : null;
	}

	@Override
	public String readNBTString(Entity e, String key) {
		net.minecraft.server.v1_13_R1.Entity nmsEntity = ((CraftEntity) e).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.c(compound);
		return compound.hasKey(key) ? compound.getString(key) : null;
	}

	@Override
	public Boolean readNBTBoolean(ItemStack item, String key) {
		net.minecraft.server.v1_13_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = nmsStack.getTag();
		// No tag or no key gives null, not false.
		return compound != null && compound.hasKey(key) ? compound.getBoolean(key) : null;
	}

	@Override
	public Boolean readNBTBoolean(Entity e, String key) {
		net.minecraft.server.v1_13_R1.Entity nmsEntity = ((CraftEntity) e).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.c(compound);
		// A missing key returns null rather than false.
		return compound.hasKey(key) ? compound.getBoolean(key) : null;
	}

}
