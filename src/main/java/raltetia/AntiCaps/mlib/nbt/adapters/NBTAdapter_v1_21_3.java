/*
 * Converts named int, string and boolean values to and from Bukkit items and entities by working
 * on their server-side objects. For items, applyNBT merges builder values into the existing
 * custom-data compound. It redirects "CustomModelData" and "Unbreakable" into their own components
 * and returns a new Bukkit stack. For entities, it saves the full state to a compound, overwrites
 * keys, then loads the compound back into the same entity. The readers build the same compounds
 * again and yield null whenever the requested key gives no value.
 */
package raltetia.AntiCaps.mlib.nbt.adapters;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import raltetia.AntiCaps.mlib.nbt.TagBuilder;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.Unit;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

import org.bukkit.craftbukkit.v1_21_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class NBTAdapter_v1_21_3 extends NBTAdapter {

	@Override
	public ItemStack applyNBT(ItemStack item, TagBuilder tagBuilder) {

		// Changes are made on this server stack; the caller gets a Bukkit stack built from it, not
		// the original argument.
		net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);

		CustomData customData = nmsStack.get(DataComponents.CUSTOM_DATA);
		// Reusing the current custom data preserves keys the builder leaves alone; without that
		// component the compound starts empty.
		CompoundTag tagCompound = customData != null ? customData.copyTag() : new CompoundTag();

		// Each typed handler either sets a component directly on nmsStack or puts into
		// tagCompound, and tagCompound is attached to the stack only once applyTags returns.
		applyTags(tagBuilder, intTag -> {

			String name = intTag.getName();

			// Case is ignored, so "CUSTOMMODELDATA" with value 3 is handled here too. It is stored
			// as a model data component with floats [3.0] and three empty lists, and the custom
			// tag never sees it.
			if (name.equalsIgnoreCase("CustomModelData")) {

				// CustomModelData goes into the custom model data component instead of the custom tag.

				int value = intTag.getValue();

				List<Float> list = new ArrayList<>();
				list.add(Float.valueOf(value));

				CustomModelData customModelData =
						new CustomModelData(list, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

				nmsStack.set(DataComponents.CUSTOM_MODEL_DATA, customModelData);

				return;
			}

			tagCompound.putInt(intTag.getName(), intTag.getValue());

		}, stringTag -> {

			tagCompound.putString(stringTag.getName(), stringTag.getValue());

		}, booleanTag -> {

			String name = booleanTag.getName();

			// Matched without case as well; true sets the unbreakable component, and the key is
			// kept out of the custom tag.
			if (name.equalsIgnoreCase("Unbreakable")) {

				boolean value = booleanTag.getValue();

				if (value) {
					nmsStack.set(DataComponents.UNBREAKABLE, Unit.INSTANCE);
				} else {
					nmsStack.set(DataComponents.UNBREAKABLE, null);
				}

				return;
			}

			tagCompound.putBoolean(booleanTag.getName(), booleanTag.getValue());

		});

		// The merged compound overwrites the whole custom data component, so carried-over keys are
		// written back with the new ones.
		nmsStack.set(DataComponents.CUSTOM_DATA, CustomData.of(tagCompound));

		return asBukkitCopy(nmsStack);
	}

	// Invokes CraftItemStack.asBukkitCopy reflectively.
	private static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack nmsStack) {
		// Reflection runs on each call, and any lookup or invocation error is wrapped unchecked,
		// so it only appears when an item is converted.
		try {
			Method method = CraftItemStack.class.getDeclaredMethod("asBukkitCopy", net.minecraft.world.item.ItemStack.class);
			method.setAccessible(true);
			return (ItemStack) method.invoke(null, nmsStack);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Failed to convert NMS ItemStack back to a Bukkit ItemStack", e);
		}
	}

	@Override
	public Entity applyNBT(Entity entity, TagBuilder tagBuilder) {

		// The cast accepts only CraftBukkit entities; because edits go to the handle, the returned
		// object is the one passed in.
		CraftEntity craftEntity = (CraftEntity) entity;

		net.minecraft.world.entity.Entity nmsEntity = craftEntity.getHandle();

		TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
		// The saved state forms the base compound, so keys not named by the builder are loaded
		// back unchanged.
		nmsEntity.saveWithoutId(output);
		CompoundTag compound = output.buildResult();

		// No names are treated specially here; each value becomes a top-level key that replaces
		// any saved field with the same name.
		applyTags(tagBuilder, intTag -> {

			compound.putInt(intTag.getName(), intTag.getValue());

		}, stringTag -> {

			compound.putString(stringTag.getName(), stringTag.getValue());

		}, booleanTag -> {

			compound.putBoolean(booleanTag.getName(), booleanTag.getValue());

		});

		ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, nmsEntity.registryAccess(), compound);

		// This load is what makes the edits take effect on the live entity; skipping it leaves the
		// entity unchanged.
		nmsEntity.load(input);

		return craftEntity;
	}

	@Override
	public Integer readNBTInt(ItemStack item, String tag) {

		net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// A stack lacking custom data falls back to the empty default, so the lookup simply finds
		// nothing.
		CompoundTag tagCompound =
				nmsStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();

		// An absent value comes back as null rather than 0.
		return tagCompound.getInt(tag).orElse(null);
	}

	@Override
	public Integer readNBTInt(Entity entity, String tag) {

		// Every call serializes the whole entity to read a single key, with no caching between
		// reads.
		net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();

		TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
		nmsEntity.saveWithoutId(output);
		CompoundTag tagCompound = output.buildResult();

		return tagCompound.getInt(tag).orElse(null);
	}

	@Override
	public String readNBTString(ItemStack item, String tag) {

		net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		CompoundTag tagCompound =
				nmsStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();

		return tagCompound.getString(tag).orElse(null);
	}

	@Override
	public String readNBTString(Entity entity, String tag) {

		net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();

		TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
		nmsEntity.saveWithoutId(output);
		CompoundTag tagCompound = output.buildResult();

		return tagCompound.getString(tag).orElse(null);
	}

	@Override
	public Boolean readNBTBoolean(ItemStack item, String tag) {

		net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		CompoundTag tagCompound =
				nmsStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();

		return tagCompound.getBoolean(tag).orElse(null);
	}

	@Override
	public Boolean readNBTBoolean(Entity entity, String tag) {

		net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();

		TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
		nmsEntity.saveWithoutId(output);
		CompoundTag tagCompound = output.buildResult();

		return tagCompound.getBoolean(tag).orElse(null);
	}
}
