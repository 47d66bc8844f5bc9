package raltetia.AntiCaps.mlib.nbt.adapters;

import java.util.function.Consumer;

import raltetia.AntiCaps.mlib.nbt.BooleanTag;
import raltetia.AntiCaps.mlib.nbt.IntTag;
import raltetia.AntiCaps.mlib.nbt.StringTag;
import raltetia.AntiCaps.mlib.nbt.TagBuilder;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * Reads and writes NBT tags on items and entities through the server classes of one version. The
 * read methods return null for a key that is not there. applyNBT on an item returns a new stack.
 */
public abstract class NBTAdapter {

	public abstract ItemStack applyNBT(ItemStack item, TagBuilder tagBuilder);

	public abstract Entity applyNBT(Entity entity, TagBuilder tagBuilder);

	public abstract Integer readNBTInt(ItemStack item, String tag);

	public abstract Integer readNBTInt(Entity entity, String tag);

	public abstract String readNBTString(ItemStack item, String tag);

	public abstract String readNBTString(Entity entity, String tag);

	public abstract Boolean readNBTBoolean(ItemStack item, String tag);

	public abstract Boolean readNBTBoolean(Entity entity, String tag);

	/**
	 * Hands each tag of the builder to the consumer of its kind.
	 */
	protected void applyTags(TagBuilder tagBuilder, Consumer<IntTag> intTags, Consumer<StringTag> stringTags,
			Consumer<BooleanTag> booleanTags) {
		tagBuilder.getIntTags().forEach(intTags);
		tagBuilder.getStringTags().forEach(stringTags);
		tagBuilder.getBooleanTags().forEach(booleanTags);
	}
}
