/*
 * Items are stored as an envelope that holds NBT bytes, the server's data version under "dv", and
 * a Bukkit snapshot. The first test saves a tagged item under one data version and reads it under
 * a higher one, once for each server version string. The second test corrupts the stored NBT of
 * two kits, leaving one kit a readable snapshot and giving the other a broken snapshot too. The
 * first kit must come back from its snapshot without the tag. The second is refused and logged
 * under QUARANTINE.
 */
package raltetia.AntiCaps.mlib.data.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import raltetia.AntiCaps.mlib.TestServer;
import raltetia.AntiCaps.mlib.data.annotations.Entity;
import raltetia.AntiCaps.mlib.data.annotations.Id;
import raltetia.AntiCaps.mlib.data.repo.Repository;
import raltetia.AntiCaps.mlib.data.storage.StorageConfig;
import raltetia.AntiCaps.mlib.main.MLib;
import raltetia.AntiCaps.mlib.nbt.TagBuilder;

class ItemEnvelopeTest {

	@Entity
	public static class Kit {
		@Id
		String id;
		ItemStack item;

		public Kit() {}
	}

	@TempDir
	File root;

	/** Saves a kit "id" with five diamonds tagged owner=alice, through the NBT adapter of the running version. */
	static void save(MLib lib, File dir, String... ids) {
		// Flush and shutdown happen here, so the files are complete before any test reads them.
		Repository<Kit, String> kits = lib.data().repository(Kit.class, StorageConfig.yamlPerRecord(dir));
		for (String id : ids) {
			Kit kit = new Kit();
			kit.id = id;
			kit.item = lib.getAdapters().getNbtAdapter().applyNBT(new ItemStack(Material.DIAMOND, 5),
					new TagBuilder().addString("owner", "alice"));
			kits.save(kit);
		}
		kits.flush();
		lib.data().shutdown();
	}

	@ParameterizedTest
	@ValueSource(strings = {"1.16.5", "26.2"})
	void anItemRoundTripsThroughItsNbtBytes(String version) throws Exception {
		CraftServer server = new CraftServer();
		server.setBukkitVersion(version + "-R0.1-SNAPSHOT");
		// 3000 is the data version expected in the stored envelope as "dv".
		server.setDataVersion(3000);
		JavaPlugin plugin = TestServer.plugin(server, root, "Kits", "");
		File dir = new File(plugin.getDataFolder(), "kits");
		save(new MLib(plugin), dir, "starter");
		String stored = Files.readString(new File(dir, "kit/starter.yml").toPath());
		assertTrue(stored.contains("dv: 3000") && stored.contains("nbt: "), stored);

		// The server moves to a newer data version before reading, so the stored item comes from
		// an older one.
		server.setDataVersion(3100);
		MLib lib = new MLib(plugin);
		Kit kit = lib.data().repository(Kit.class, StorageConfig.yamlPerRecord(dir)).findById("starter").get().orElseThrow();
		assertEquals(new ItemStack(Material.DIAMOND, 5), kit.item);
		// The owner tag must survive through the NBT bytes.
		assertEquals("alice", lib.getAdapters().getNbtAdapter().readNBTString(kit.item, "owner"));
		lib.data().shutdown();
	}

	@Test
	void aBrokenEnvelopeFallsBackToItsSnapshotAndBothBrokenIsRefused() throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Kits");
		File dir = new File(plugin.getDataFolder(), "kits");
		save(new MLib(plugin), dir, "a", "b");
		for (String id : new String[] {"a", "b"}) {
			File file = new File(dir, "kit/" + id + ".yml");
			// Every stored NBT value is replaced by the same unreadable payload. For kit b the
			// snapshot is also replaced by one that cannot be read.
			String broken = Files.readString(file.toPath()).replaceAll("nbt: \"[^\"]*\"", "nbt: \"!b64:AAAA\"");
			Files.writeString(file.toPath(), id.equals("a") ? broken : broken.replaceAll("bukkit: \"[^\"]*\"", "bukkit: \"i: 5\""));
		}
		List<String> log = TestServer.captureLog(plugin.getLogger());

		MLib lib = new MLib(plugin);
		Repository<Kit, String> kits = lib.data().repository(Kit.class, StorageConfig.yamlPerRecord(dir));
		// Kit a is rebuilt from its snapshot: same material and count, but no owner tag.
		ItemStack recovered = kits.findById("a").get().orElseThrow().item;
		assertEquals(new ItemStack(Material.DIAMOND, 5), recovered);
		assertNull(lib.getAdapters().getNbtAdapter().readNBTString(recovered, "owner"));
		// Kit b is readable by neither path, so it is treated as absent.
		assertFalse(kits.findById("b").get().isPresent());
		kits.ready().get(); // the warm-up's own quarantine copy is written before the folder goes
		assertTrue(log.stream().anyMatch(line -> line.startsWith("QUARANTINE") && line.contains("unreadable by both paths")), log.toString());
		lib.data().shutdown();
	}
}
