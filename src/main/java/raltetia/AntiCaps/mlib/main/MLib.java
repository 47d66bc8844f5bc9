package raltetia.AntiCaps.mlib.main;

import lombok.Getter;
import raltetia.AntiCaps.mlib.adapter.AdapterInitializer;
import raltetia.AntiCaps.mlib.apis.CompatibilityAPI;
import raltetia.AntiCaps.mlib.data.DataAPI;
import raltetia.AntiCaps.mlib.data.item.ItemNbtCodec;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The library's start. A plugin that shades mlib creates one instance in its {@code onEnable}
 * with {@code new MLib(this)}.
 */
public class MLib {

	@Getter
	private final JavaPlugin plugin;
	/** The running server's version. */
	@Getter
	private final CompatibilityAPI compatibilityAPI;
	/** The adapters chosen for the running server's version. */
	@Getter
	private final AdapterInitializer adapters;
	private final DataAPI data;

	public MLib(JavaPlugin plugin) {
		this.plugin = plugin;
		// an unsupported server version throws here
		this.compatibilityAPI = new CompatibilityAPI();
		this.adapters = new AdapterInitializer(compatibilityAPI);
		ItemNbtCodec.install(adapters.getItemCodecAdapter());
		this.data = new DataAPI(this, plugin.getLogger()::info);
	}

	/** The data API: repositories, config objects, migrations and imports. */
	public DataAPI data() {
		return data;
	}
}
