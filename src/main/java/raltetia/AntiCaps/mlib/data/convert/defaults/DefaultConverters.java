/*
 * Fills a ConverterRegistry in three independent stages: the time and decimal converters
 * unconditionally, then the Bukkit-type group, then the game profile converter. Each platform
 * stage has its own guard, so a missing class stops only that stage and never the ones before or
 * after it.
 */
package raltetia.AntiCaps.mlib.data.convert.defaults;

import raltetia.AntiCaps.mlib.data.convert.ConverterRegistry;
import raltetia.AntiCaps.mlib.data.convert.bukkit.GameProfileConverter;
import raltetia.AntiCaps.mlib.data.convert.bukkit.LocationConverter;
import raltetia.AntiCaps.mlib.data.convert.bukkit.OfflinePlayerConverter;
import raltetia.AntiCaps.mlib.data.convert.bukkit.PotionEffectConverter;
import raltetia.AntiCaps.mlib.data.convert.bukkit.VectorConverter;
import raltetia.AntiCaps.mlib.data.convert.bukkit.WorldConverter;
import raltetia.AntiCaps.mlib.data.convert.java.BigDecimalConverter;
import raltetia.AntiCaps.mlib.data.convert.java.DurationConverter;
import raltetia.AntiCaps.mlib.data.convert.java.InstantConverter;
import raltetia.AntiCaps.mlib.data.item.ItemStackConverter;

/**
 * Registers the converter set available by default: the {@code java.*}
 * converters, which need no platform, plus the Bukkit converters and the game
 * profile one when their classes can be loaded.
 *
 * <p>The {@link NoClassDefFoundError} catches skip a converter group whose
 * platform classes are missing at runtime.</p>
 */
public final class DefaultConverters {

	private DefaultConverters() {
	}

	/**
	 * Registers the default converters, skipping any platform set whose classes
	 * are not present.
	 *
	 * @param registry the registry to fill
	 */
	public static void registerAll(ConverterRegistry registry) {
		registry.register(new InstantConverter());
		registry.register(new DurationConverter());
		registry.register(new BigDecimalConverter());

		// The register calls run in order, so if one converter's class fails to load, the calls
		// above it in this block have already run and the ones below it are skipped.
		try {
			registry.register(new LocationConverter());
			registry.register(new VectorConverter());
			registry.register(new WorldConverter());
			registry.register(new OfflinePlayerConverter());
			registry.register(new PotionEffectConverter());
			registry.register(new ItemStackConverter());
		} catch (NoClassDefFoundError ignored) {
		}

		// Kept in a separate try, so a missing game profile class has no effect on the Bukkit
		// group, and a failure in the Bukkit group does not stop this one.
		try {
			registry.register(new GameProfileConverter());
		} catch (NoClassDefFoundError ignored) {
		}
	}

}
