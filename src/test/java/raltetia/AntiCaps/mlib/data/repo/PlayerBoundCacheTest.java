/*
 * Checks the playerBound cache policy. A player's record is loaded when the player joins and is
 * readable through findCached. After the player quits it stays cached for a grace period, and is
 * then flushed and dropped. Because write-behind is set to ten minutes, the saves reach the files
 * only when a record is dropped or at shutdown. A second test shows that a save made while
 * findById is still reading wins over the value read. A third shows that the policy refuses an
 * entity whose id is not a UUID.
 */
package raltetia.AntiCaps.mlib.data.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import raltetia.AntiCaps.mlib.TestServer;
import raltetia.AntiCaps.mlib.data.annotations.Entity;
import raltetia.AntiCaps.mlib.data.annotations.Id;
import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.storage.StorageConfig;
import raltetia.AntiCaps.mlib.main.MLib;

class PlayerBoundCacheTest {

	@Entity(name = "profile")
	public static class Profile {
		@Id
		UUID id;
		int level;

		public Profile() {}
	}

	@Entity(name = "named")
	public static class Named {
		@Id
		String id;

		public Named() {}
	}

	@TempDir
	File root;

	@Test
	void recordLoadsOnPreLoginAndIsFlushedAndDroppedAfterQuitAndGrace() throws Exception {
		CraftServer server = new CraftServer();
		JavaPlugin plugin = TestServer.plugin(server, root, "Game", "");
		File dir = new File(plugin.getDataFolder(), "players");
		UUID steve = UUID.randomUUID();
		UUID alex = UUID.randomUUID();
		File steveFile = new File(dir, "profile/" + steve + ".yml");
		TestServer.write(steveFile, "level: 3\n");
		File alexFile = new File(dir, "profile/" + alex + ".yml");
		TestServer.write(alexFile, "level: 7\n");

		MLib lib = new MLib(plugin);
		// The loop below polls up to 50 times at 100 ms, about 5 seconds, for Steve's record to be
		// dropped after his quit.
		RepositoryOptions options = RepositoryOptions.builder().cache(CachePolicy.playerBound(1000)).writeBehindMillis(600_000).build();
		Repository<Profile, UUID> profiles = lib.data().repository(Profile.class, StorageConfig.yamlPerRecord(dir), options);
		assertFalse(profiles.findCached(steve).isPresent());

		// The records are cached by the time join returns, with no findById call needed.
		server.join("Steve", steve);
		server.join("Alex", alex);
		Profile profile = profiles.findCached(steve).orElseThrow();
		assertEquals(3, profile.level);
		profile.level = 4;
		profiles.save(profile);
		Profile alexProfile = profiles.findCached(alex).orElseThrow();
		alexProfile.level = 8;
		profiles.save(alexProfile);

		server.quit(alex);
		server.join("Alex", alex); // back within the grace time: the unflushed save stays hot
		server.quit(steve);
		// Right after quitting, Steve is still cached because of the grace period. Once the record
		// is dropped, his file shows level 4, so dropping it flushed the unsaved change first.
		assertTrue(profiles.findCached(steve).isPresent());
		for (int i = 0; i < 50 && profiles.findCached(steve).isPresent(); i++)
			Thread.sleep(100);
		assertFalse(profiles.findCached(steve).isPresent());
		assertTrue(Files.readString(steveFile.toPath()).contains("level: 4"));
		// Alex rejoined within his grace period, so his cached record and its unflushed level 8
		// stayed.
		assertEquals(8, profiles.findCached(alex).orElseThrow().level);
		lib.data().shutdown();
		// Nothing flushed Alex's save earlier, so shutdown is what writes level 8 to his file.
		assertTrue(Files.readString(alexFile.toPath()).contains("level: 8"));
	}

	@Test
	void aSaveMadeWhileFindByIdReadsTheBackendKeepsItsNewerValue() throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Game");
		File dir = new File(plugin.getDataFolder(), "players");
		UUID steve = UUID.randomUUID();
		File steveFile = new File(dir, "profile/" + steve + ".yml");
		TestServer.namedPipe(steveFile); // findById's read of Steve waits until the test writes him

		MLib lib = new MLib(plugin);
		RepositoryOptions options = RepositoryOptions.builder().cache(CachePolicy.playerBound()).writeBehindMillis(600_000).build();
		Repository<Profile, UUID> profiles = lib.data().repository(Profile.class, StorageConfig.yamlPerRecord(dir), options);
		// findById's read blocks on the pipe. Opening the FileOutputStream on the pipe then waits
		// until that read opens the other end.
		CompletableFuture<Optional<Profile>> found = profiles.findById(steve);
		try (FileOutputStream pipe = new FileOutputStream(steveFile)) { // opens once findById reads
			Profile newer = new Profile();
			newer.id = steve;
			newer.level = 9;
			// The save lands while the backend read is still in flight. The pipe then delivers the
			// older "level: 3".
			profiles.save(newer);
			pipe.write("level: 3\n".getBytes());
		}
		// The future returns the backend's 3. The cache keeps the newer 9, and shutdown writes 9
		// over the file.
		assertEquals(3, found.get().orElseThrow().level);
		assertEquals(9, profiles.findCached(steve).orElseThrow().level);
		lib.data().shutdown();
		assertTrue(Files.readString(steveFile.toPath()).contains("level: 9"));
	}

	@Test
	void playerBoundRefusesAnIdThatIsNotAUuid() {
		MLib lib = new MLib(TestServer.plugin(root, "Game"));
		RepositoryOptions options = RepositoryOptions.builder().cache(CachePolicy.playerBound()).build();
		// The refusal happens when the repository is created, before any read.
		assertThrows(MappingException.class,
				() -> lib.data().repository(Named.class, StorageConfig.yamlPerRecord(new File(root, "named")), options));
		lib.data().shutdown();
	}
}
