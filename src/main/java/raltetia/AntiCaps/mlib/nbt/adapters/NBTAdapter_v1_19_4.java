/*
 * Writes named int, string and boolean values from a TagBuilder onto Bukkit items and entities
 * through their CraftBukkit v1_19_R3 server objects, and reads single values back. In both
 * applyNBT methods, applyTags gets one handler per value type, and the compound those handlers
 * fill reaches the server object only after applyTags returns. Readers return null when the key
 * check on e fails.
 */
package raltetia.AntiCaps.mlib.nbt.adapters;

import raltetia.AntiCaps.mlib.nbt.TagBuilder;

import net.minecraft.nbt.NBTTagCompound;

import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class NBTAdapter_v1_19_4 extends NBTAdapter {

	@Override
	public ItemStack applyNBT(ItemStack item, TagBuilder tagBuilder) {
		// The edit runs on a server-side copy, so the caller's item is not changed and the result
		// is the new stack returned below.
		net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.s() ? nmsStack.t() : new NBTTagCompound();

		// getValue() is unboxed here, so a null value throws before c runs and the half-filled
		// copy is dropped.
		applyTags(tagBuilder, intTag -> tagCompound.a(intTag.getName(), intTag.getValue().intValue()),
				stringTag -> tagCompound.a(stringTag.getName(), stringTag.getValue()),
				booleanTag -> tagCompound.a(booleanTag.getName(), booleanTag.getValue().booleanValue()));

		nmsStack.c(tagCompound);

		return CraftItemStack.asBukkitCopy(nmsStack);
	}

	@Override
	public Entity applyNBT(Entity entity, TagBuilder tagBuilder) {
		// Only a CraftEntity from this v1_19_R3 package passes the cast; any other Entity throws
		// ClassCastException.
		CraftEntity craftEntity = (CraftEntity) entity;
		net.minecraft.world.entity.Entity nmsEntity = craftEntity.getHandle();

		// The compound goes through e before the builder writes into it, and only then is it
		// handed to g.
		NBTTagCompound compound = new NBTTagCompound();
		nmsEntity.e(compound);
		applyTags(tagBuilder, intTag -> compound.a(intTag.getName(), intTag.getValue().intValue()),
				stringTag -> compound.a(stringTag.getName(), stringTag.getValue()),
				booleanTag -> compound.a(booleanTag.getName(), booleanTag.getValue().booleanValue()));

		nmsEntity.g(compound);

		return craftEntity;
	}

	@Override
	public Integer readNBTInt(ItemStack item, String tag) {
		net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.t();

		// Null comes back both when t() yields null and when e rejects the key, so a missing key
		// never reads as a number.
		return (tagCompound == null || !tagCompound.e(tag)) ? null : tagCompound.h(tag);
	}

	@Override
	public Integer readNBTInt(Entity entity, String tag) {
		net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();

		// A new compound passes through e on every call, so each read repeats that work for a
		// single key.
		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.e(tagCompound);

		return !tagCompound.e(tag) ? null : tagCompound.h(tag);
	}

	@Override
	public String readNBTString(ItemStack item, String tag) {
		net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.t();

		return (tagCompound == null || !tagCompound.e(tag)) ? null : tagCompound.l(tag);
	}

	@Override
	public String readNBTString(Entity entity, String tag) {
		net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();

		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.e(tagCompound);

		return !tagCompound.e(tag) ? null : tagCompound.l(tag);
	}

	@Override
	public Boolean readNBTBoolean(ItemStack item, String tag) {
		net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tagCompound = nmsStack.t();

		return (tagCompound == null || !tagCompound.e(tag)) ? null : tagCompound.q(tag);
	}

	@Override
	public Boolean readNBTBoolean(Entity entity, String tag) {
		net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();

		NBTTagCompound tagCompound = new NBTTagCompound();
		nmsEntity.e(tagCompound);

		return !tagCompound.e(tag) ? null : tagCompound.q(tag);
	}

}
