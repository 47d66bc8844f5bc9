package raltetia.AntiCaps.mlib.nbt;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The named int, string and boolean tags a plug-in wants written to an item or an entity by the
 * NBT adapter, e.g. {@code new TagBuilder().addInt("level", 3).addBoolean("soulbound", true)}.
 */
@Getter
public class TagBuilder {

	private final List<IntTag> intTags = new ArrayList<>();
	private final List<StringTag> stringTags = new ArrayList<>();
	private final List<BooleanTag> booleanTags = new ArrayList<>();

	public TagBuilder addInt(String name, int value) {
		intTags.add(new IntTag(name, value));
		return this;
	}

	public TagBuilder addString(String name, String value) {
		stringTags.add(new StringTag(name, value));
		return this;
	}

	public TagBuilder addBoolean(String name, boolean value) {
		booleanTags.add(new BooleanTag(name, value));
		return this;
	}
}
