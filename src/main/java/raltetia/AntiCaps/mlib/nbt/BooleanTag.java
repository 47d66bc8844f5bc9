package raltetia.AntiCaps.mlib.nbt;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A named boolean tag that a {@link TagBuilder} holds for an NBT write.
 */
@Getter
@AllArgsConstructor
public class BooleanTag {

	private final String name;
	private final Boolean value;
}
