/*
 * `getConfigObject` binds a configuration class to a YAML file in the plug-in folder and writes
 * the file with the field defaults and comment lines. Keys come from field names in kebab case
 * unless a name is given. Saving writes the fields back and keeps keys the class does not know,
 * and reloading rebinds the object in place. A file watcher reloads edits on its own and calls the
 * reload hook on the server thread. An edit that fails to parse is logged, and the object keeps
 * its last good values.
 */
package raltetia.AntiCaps.mlib.data.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import raltetia.AntiCaps.mlib.TestServer;
import raltetia.AntiCaps.mlib.data.annotations.Comment;
import raltetia.AntiCaps.mlib.data.annotations.Configuration;
import raltetia.AntiCaps.mlib.data.annotations.Named;
import raltetia.AntiCaps.mlib.data.annotations.OnReload;
import raltetia.AntiCaps.mlib.main.MLib;

class ConfigObjectTest {

	@Configuration("shop.yml")
	public static class ShopConfig {
		/**
		 * Transient keeps the list out of the file. The list is thread-safe because reload hooks
		 * run on another thread than the one that reads it.
		 */
		final transient List<String> reloads = new CopyOnWriteArrayList<>();

		/**
		 * Each string becomes one "#" line above the key.
		 */
		@Comment({"Coins a new player starts with", "(whole numbers)"})
		int startCoins = 100;
		@Named("Shop-Title")
		String title = "Shop";

		@OnReload
		void reloaded() {
			// Records the thread name, which the watcher test compares with "Server thread".
			reloads.add(Thread.currentThread().getName());
		}
	}

	@TempDir
	File root;

	@Test
	void fileIsWrittenWithCommentsDefaultsAndNamedKeys() throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "ConfigWrite");
		MLib lib = new MLib(plugin);
		ShopConfig config = lib.data().getConfigObject(ShopConfig.class);
		File file = new File(plugin.getDataFolder(), "shop.yml");
		String text = Files.readString(file.toPath());
		assertTrue(text.contains("# Coins a new player starts with\n# (whole numbers)\nstart-coins: 100\n"), text);
		assertTrue(text.contains("Shop-Title: Shop\n"), text);

		config.startCoins = 5;
		lib.data().saveConfigObject(config);
		assertTrue(Files.readString(file.toPath()).contains("start-coins: 5\n"));
		// "extra" matches no field, and the save below must keep it.
		TestServer.write(file, "start-coins: 7\nShop-Title: Market\nextra: kept\n");
		lib.data().reloadConfigObject(ShopConfig.class);
		// Reloading does not finish before the call returns, so the test polls for the new value.
		waitFor(() -> config.startCoins == 7);
		assertEquals("Market", config.title);
		lib.data().saveConfigObject(config);
		text = Files.readString(file.toPath());
		assertTrue(text.contains("Shop-Title: Market\n") && text.contains("extra: kept\n"), text);
		lib.data().shutdown();
	}

	@Test
	void watcherRebindsOnTheMainThreadAndABrokenEditKeepsTheLastGoodValues() throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "ConfigWatch");
		List<String> log = TestServer.captureLog(plugin.getLogger());
		MLib lib = new MLib(plugin);
		ShopConfig config = lib.data().getConfigObject(ShopConfig.class);
		File file = new File(plugin.getDataFolder(), "shop.yml");

		String written = Files.readString(file.toPath());
		TestServer.write(file, "start-coins: 250\nShop-Title: Bazaar\n");
		// Two entries are expected: the one already there before this edit, and the watcher's
		// rebind.
		waitFor(() -> config.startCoins == 250 && config.reloads.size() == 2);
		assertEquals("Bazaar", config.title);
		assertEquals("Server thread", config.reloads.get(1));
		TestServer.write(file, written);
		waitFor(() -> config.startCoins == 100 && config.reloads.size() == 3);
		// "lots" is not an int, so the whole edit fails to bind.
		TestServer.write(file, "Shop-Title: Broken\nstart-coins: lots\n");
		waitFor(() -> log.stream().anyMatch(m -> m.contains("keeping last-good values")));
		// Even the valid title from the broken edit is ignored, and the hook is not called again.
		assertEquals("Shop", config.title);
		assertEquals(3, config.reloads.size());
		lib.data().shutdown();
	}

	/**
	 * Polls every 50 ms and fails with "timed out" after 10 seconds.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}
}
