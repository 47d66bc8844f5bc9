package raltetia.AntiCaps.mlib.classes.messages;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The commands run with a message, read from a section of {@code command / executor / delay}
 * entries.
 */
@Getter
public class SendableCommand {

	private final List<CommandTag> commands = new ArrayList<>();

	/** One command: the command line, who runs it, and its delay in ticks. */
	@Getter
	@AllArgsConstructor
	public static class CommandTag {

		private final String command;
		private final String executor;
		private final int delay;
	}

	public SendableCommand(ConfigurationSection section) {
		for (String key : section.getKeys(false)) {
			ConfigurationSection entry = section.getConfigurationSection(key);
			if (entry != null)
				commands.add(new CommandTag(entry.getString("command"), entry.getString("executor"),
						entry.getInt("delay")));
		}
	}
}
