package raltetia.AntiCaps.mlib.classes.messages.text;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The text of a message as it was written: its raw lines, whether they were written as a list,
 * and whether they are centered.
 */
@AllArgsConstructor
public class SendableMessage {

	@Getter
	private final List<String> rawMessages;
	private final boolean wasList;
	@Getter
	private final boolean centered;

	public boolean wasList() {
		return wasList;
	}
}
