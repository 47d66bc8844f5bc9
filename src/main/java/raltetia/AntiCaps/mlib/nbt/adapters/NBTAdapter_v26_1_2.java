/*
 * Reads and writes named int, string and boolean values on Bukkit items and entities through their
 * underlying server objects. For items, applyNBT takes the server form of the stack and merges the
 * TagBuilder's values into the existing custom-data compound. Two special names are sent to
 * dedicated components instead, and the result comes back as a new Bukkit stack. For entities, the
 * full state is saved to a compound, edited, and loaded back onto the live entity. The read
 * methods rebuild the same compounds and return null when a lookup finds nothing.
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

import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class NBTAdapter_v26_1_2 extends NBTAdapter {

	@Override
	public ItemStack applyNBT(ItemStack item, TagBuilder tagBuilder) {

		// Edits go to this server stack, and the method returns a Bukkit stack built from it
		// rather than the argument.
		net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);

		CustomData customData = nmsStack.get(DataComponents.CUSTOM_DATA);
		// Starting from the current custom data keeps keys the builder does not name; a stack
		// without that component starts from an empty compound.
		CompoundTag tagCompound = customData != null ? customData.copyTag() : new CompoundTag();

		// applyTags receives one handler per value type; each handler writes either to a component
		// on nmsStack or into tagCompound, which is stored on the stack only after all handlers
		// have run.
		applyTags(tagBuilder, intTag -> {

			String name = intTag.getName();

			// The match ignores case, so "custommodeldata" with value 7 also lands here. It
			// becomes a custom model data component whose float list is [7.0], with the other
			// three lists empty, and the key never enters the custom tag.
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

			// Also matched without case; true sets the unbreakable component, and this name never
			// reaches the custom tag.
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

		// The rebuilt compound replaces the custom data component as a whole, including the keys
		// carried over from the original.
		nmsStack.set(DataComponents.CUSTOM_DATA, CustomData.of(tagCompound));

		return asBukkitCopy(nmsStack);
	}

	// Invokes CraftItemStack.asBukkitCopy reflectively.
	private static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack nmsStack) {
		// The method is looked up on every call, and failures are rethrown unchecked, so a problem
		// surfaces when applyNBT runs rather than at class load.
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

		// Only CraftBukkit entities pass this cast; edits go to the handle, so the same live
		// entity object is returned.
		CraftEntity craftEntity = (CraftEntity) entity;

		net.minecraft.world.entity.Entity nmsEntity = craftEntity.getHandle();

		TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
		// saveWithoutId writes the entity's current state into the output, which yields the
		// compound that is edited and later fed back through load.
		nmsEntity.saveWithoutId(output);
		CompoundTag compound = output.buildResult();

		// There are no special names here: every value, including "CustomModelData" or
		// "Unbreakable", becomes a top-level key, overwriting any saved field of that name.
		applyTags(tagBuilder, intTag -> {

			compound.putInt(intTag.getName(), intTag.getValue());

		}, stringTag -> {

			compound.putString(stringTag.getName(), stringTag.getValue());

		}, booleanTag -> {

			compound.putBoolean(booleanTag.getName(), booleanTag.getValue());

		});

		ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, nmsEntity.registryAccess(), compound);

		// Loading the edited compound applies the changes in place; without it the edits would
		// stay in a compound nothing reads.
		nmsEntity.load(input);

		return craftEntity;
	}

	@Override
	public Integer readNBTInt(ItemStack item, String tag) {

		net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// Items without custom data read from the empty default, so a missing component behaves
		// like a missing key.
		CompoundTag tagCompound =
				nmsStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();

		// orElse(null) reports an absent value as null instead of a default such as 0.
		return tagCompound.getInt(tag).orElse(null);
	}

	@Override
	public Integer readNBTInt(Entity entity, String tag) {

		// Each entity read saves the full entity state to a fresh compound just to look up one
		// key; nothing is cached between calls.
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
