package raltetia.AntiCaps.mlib.apis;

import org.bukkit.Bukkit;

/**
 * Tells which server version is running, as one of the {@link Versions} that AdapterInitializer
 * knows.
 */
public class CompatibilityAPI {

	/**
	 * The server versions with an adapter set; the name is the version with dots as underscores.
	 */
	public enum Versions {
		v1_8, v1_8_3, v1_8_8, v1_9_2, v1_9_4, v1_10_2, v1_11_2, v1_12_2, v1_13, v1_13_2, v1_14,
		v1_14_1, v1_14_2, v1_14_3, v1_14_4, v1_15, v1_15_1, v1_15_2, v1_16_1, v1_16_2, v1_16_3,
		v1_16_4, v1_16_5, v1_17, v1_17_1, v1_18, v1_18_1, v1_18_2, v1_19, v1_19_1, v1_19_2,
		v1_19_3, v1_19_4, v1_20, v1_20_1, v1_20_2, v1_20_4, v1_20_6, v1_21, v1_21_1, v1_21_3,
		v1_21_4, v1_21_5, v1_21_6, v1_21_7, v1_21_8, v1_21_9, v1_21_10, v1_21_11, v26_1_2, v26_2;
	}

	/**
	 * The constant for the running server, read from its version string ("1.16.5-R0.1-SNAPSHOT"
	 * gives v1_16_5), or null when no constant matches.
	 */
	public Versions getServerVersion() {
		String name = "v" + Bukkit.getBukkitVersion().split("-")[0].replace('.', '_');
		for (Versions version : Versions.values())
			if (version.name().equals(name))
				return version;
		return null;
	}
}
