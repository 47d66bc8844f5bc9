/*
 * Checks how records move between storage backends. `store` opens an MLib, saves the given warps
 * through a repository on one storage config, then shuts the data layer down so the next instance
 * starts from disk. The first test imports from an old per-record folder into a single-file store
 * that already holds one id. The second test switches the same folder from per-record to
 * single-file layout and expects the old records on the next start.
 */
package raltetia.AntiCaps.mlib.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import raltetia.AntiCaps.mlib.TestServer;
import raltetia.AntiCaps.mlib.data.annotations.Entity;
import raltetia.AntiCaps.mlib.data.annotations.Id;
import raltetia.AntiCaps.mlib.data.repo.Repository;
import raltetia.AntiCaps.mlib.data.storage.StorageConfig;
import raltetia.AntiCaps.mlib.main.MLib;

class DataImportTest {

	@Entity
	public static class Warp {
		@Id
		String id;
		String world;

		public Warp() {}

		Warp(String id, String world) {
			this.id = id;
			this.world = world;
		}
	}

	@TempDir
	File root;

	/**
	 * Each call builds and shuts down its own MLib, so several calls can share one plug-in.
	 */
	private static void store(JavaPlugin plugin, StorageConfig storage, Warp... warps) {
		MLib lib = new MLib(plugin);
		Repository<Warp, String> repository = lib.data().repository(Warp.class, storage);
		for (Warp warp : warps)
			repository.save(warp);
		lib.data().shutdown();
	}

	private static String world(Repository<Warp, String> warps, String id) throws Exception {
		return warps.findById(id).get().orElseThrow().world;
	}

	@Test
	void importFromCopiesOnlyTheRecordsTheTargetLacks() throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Warps");
		StorageConfig old = StorageConfig.yamlPerRecord(new File(root, "old"));
		// The old data belongs to another plug-in and lives in its own folder, so only
		// `importFrom` can bring it across.
		store(TestServer.plugin(root, "OldWarps"), old, new Warp("spawn", "old"), new Warp("mine", "nether"));
		StorageConfig current = StorageConfig.yamlSingleFile(new File(plugin.getDataFolder(), "warps"));
		// The current store already has "spawn", with a different world than the old copy.
		store(plugin, current, new Warp("spawn", "world"));

		MLib lib = new MLib(plugin);
		Repository<Warp, String> warps = lib.data().repository(Warp.class, current);
		// Only "mine" is missing from the target, so the count is 1, and the existing "spawn"
		// keeps "world" rather than "old".
		assertEquals(1, lib.data().importFrom(Warp.class, old));
		assertEquals("world", world(warps, "spawn"));
		assertEquals("nether", world(warps, "mine"));
		lib.data().shutdown();
	}

	@Test
	void aSwitchedBackendGetsTheOldRecordsOnTheNextStart() throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Warps");
		File dir = new File(plugin.getDataFolder(), "warps");
		store(plugin, StorageConfig.yamlPerRecord(dir), new Warp("spawn", "world"), new Warp("mine", "nether"));

		MLib lib = new MLib(plugin);
		// This is the folder the per-record store wrote, now opened with the single-file layout.
		// Both records must still be found.
		Repository<Warp, String> warps = lib.data().repository(Warp.class, StorageConfig.yamlSingleFile(dir));
		assertEquals(2, warps.findAll().get().size());
		assertEquals("nether", world(warps, "mine"));
		lib.data().shutdown();
		// After shutdown the single file exists as "warp.yml", named from the entity class.
		assertEquals(true, new File(dir, "warp.yml").isFile());
	}
}
