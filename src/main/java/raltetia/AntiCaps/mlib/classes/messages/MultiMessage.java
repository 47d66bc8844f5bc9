package raltetia.AntiCaps.mlib.classes.messages;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import raltetia.AntiCaps.mlib.classes.messages.text.SendableMessage;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A message read from a configuration: a plain string, a list of lines, or a block of
 * {@code text}, {@code centered}, {@code sounds} and {@code commands}.
 */
@Getter
public class MultiMessage {

	private final SendableMessage message;
	private final SendableSound sound;
	private final SendableCommand command;

	/**
	 * @param section the configuration holding the message
	 * @param base    the path of the part of the section the message lives under, "" for its root
	 * @param path    the message's path below {@code base}
	 */
	public MultiMessage(ConfigurationSection section, String base, String path) {
		Object value = section.get(base == null || base.isEmpty() ? path : base + "." + path);
		if (value instanceof ConfigurationSection block) {
			ConfigurationSection sounds = block.getConfigurationSection("sounds");
			ConfigurationSection commands = block.getConfigurationSection("commands");
			this.message = text(block.get("text"), block.getBoolean("centered"));
			this.sound = sounds != null ? new SendableSound(sounds) : null;
			this.command = commands != null ? new SendableCommand(commands) : null;
		} else {
			this.message = text(value, false);
			this.sound = null;
			this.command = null;
		}
	}

	private static SendableMessage text(Object value, boolean centered) {
		if (value instanceof List<?> list) {
			List<String> lines = new ArrayList<>();
			for (Object line : list)
				lines.add(String.valueOf(line));
			return new SendableMessage(lines, true, centered);
		}
		if (value != null)
			return new SendableMessage(List.of(String.valueOf(value)), false, centered);
		return centered ? new SendableMessage(List.of(), false, true) : null;
	}
}
