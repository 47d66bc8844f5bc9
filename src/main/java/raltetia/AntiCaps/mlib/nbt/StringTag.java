package raltetia.AntiCaps.mlib.nbt;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A named string tag that a {@link TagBuilder} holds for an NBT write.
 */
@Getter
@AllArgsConstructor
public class StringTag {

	private final String name;
	private final String value;
}
