package raltetia.AntiCaps.mlib.classes;

import lombok.Getter;
import raltetia.AntiCaps.mlib.main.MLib;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A {@link YamlConfiguration} that belongs to an {@link MLib} instance.
 */
public class MamlConfiguration extends YamlConfiguration {

	@Getter
	private final MLib lib;

	public MamlConfiguration(MLib lib) {
		this.lib = lib;
	}
}
