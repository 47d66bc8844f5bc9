package raltetia.AntiCaps.mlib.nbt;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A named int tag that a {@link TagBuilder} holds for an NBT write.
 */
@Getter
@AllArgsConstructor
public class IntTag {

	private final String name;
	private final Integer value;
}
