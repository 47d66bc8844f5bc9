package raltetia.AntiCaps.mlib.classes.messages;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The sounds played with a message, read from a section of {@code type / volume / pitch / delay}
 * entries.
 */
@Getter
public class SendableSound {

	private final List<SoundTag> sounds = new ArrayList<>();

	/** One sound: its name, volume, pitch and delay in ticks. */
	@Getter
	@AllArgsConstructor
	public static class SoundTag {

		private final String name;
		private final float volume;
		private final float pitch;
		private final int delay;
	}

	public SendableSound(ConfigurationSection section) {
		for (String key : section.getKeys(false)) {
			ConfigurationSection entry = section.getConfigurationSection(key);
			if (entry != null)
				sounds.add(new SoundTag(entry.getString("type"), (float) entry.getDouble("volume", 1),
						(float) entry.getDouble("pitch", 1), entry.getInt("delay")));
		}
	}
}
