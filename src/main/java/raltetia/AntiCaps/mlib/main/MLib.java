package raltetia.AntiCaps.mlib.main;

import lombok.Getter;
import raltetia.AntiCaps.mlib.data.DataAPI;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The library's start. A plugin that shades mlib creates one instance in its {@code onEnable}
 * with {@code new MLib(this)}.
 */
public class MLib {

	@Getter
	private final JavaPlugin plugin;
	private final DataAPI data;

	public MLib(JavaPlugin plugin) {
		this.plugin = plugin;
		this.data = new DataAPI(this, plugin.getLogger()::info);
	}

	/** The data API: repositories, config objects, migrations and imports. */
	public DataAPI data() {
		return data;
	}
}
