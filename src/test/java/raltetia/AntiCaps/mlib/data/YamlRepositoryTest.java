/*
 * Exercises YAML repositories. Records must survive a restart in both the per-record and
 * single-file layouts, and a save or delete made while the startup warm-up is still reading files
 * must win over the warm-up. Sorted and concrete collection fields must round-trip, and a single
 * file that failed to load must never be overwritten. Each test opens an MLib, works through a
 * repository, shuts the data layer down, and usually reopens to read back.
 */
package raltetia.AntiCaps.mlib.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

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

class YamlRepositoryTest {

	@Entity
	public static class Account {
		@Id
		String id;
		String name;
		int coins;

		public Account() {}

		Account(String id, String name, int coins) {
			this.id = id;
			this.name = name;
			this.coins = coins;
		}
	}

	/**
	 * Each field is declared as a concrete collection type, so reading must build exactly that
	 * type to be able to assign it.
	 */
	@Entity
	public static class Board {
		@Id
		String id;
		TreeSet<String> tags;
		TreeMap<String, Integer> ranks;
		LinkedList<List<Map<String, Integer>>> rounds;

		public Board() {}
	}

	@TempDir
	File root;

	@ParameterizedTest
	@ValueSource(booleans = {true, false})
	void recordsSurviveANewDataApi(boolean perRecord) throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Shop");
		File dir = new File(plugin.getDataFolder(), "accounts");
		Function<File, StorageConfig> storage = perRecord ? StorageConfig::yamlPerRecord : StorageConfig::yamlSingleFile;

		MLib lib = new MLib(plugin);
		Repository<Account, String> accounts = lib.data().repository(Account.class, storage.apply(dir));
		accounts.save(new Account("alice", "Alice", 10));
		// An id containing a slash must survive in both layouts.
		accounts.save(new Account("bob/1", "Bob", 5));
		accounts.save(new Account("carol", "Carol", 7));
		accounts.delete("carol");
		// `findCached` answers from memory without a future, so the save and the delete are
		// visible at once.
		assertEquals(10, accounts.findCached("alice").orElseThrow().coins);
		assertFalse(accounts.findCached("carol").isPresent());
		accounts.flush();
		lib.data().shutdown();

		MLib again = new MLib(plugin);
		Repository<Account, String> reread = again.data().repository(Account.class, storage.apply(dir));
		// Waiting for the warm-up ensures that `cached()` below already holds what was read from
		// disk.
		reread.ready().get();
		assertEquals("Bob", reread.findById("bob/1").get().orElseThrow().name);
		assertFalse(reread.findById("carol").get().isPresent());
		assertEquals(2, reread.findAll().get().size());
		assertTrue(reread.cached().stream().anyMatch(a -> a.coins == 10));
		again.data().shutdown();
	}

	@Test
	void theWarmUpKeepsASaveOrDeleteMadeBeforeItEnds() throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Shop");
		File dir = new File(plugin.getDataFolder(), "accounts");
		// The per-record layout keeps one file per id under the entity's folder, here "account".
		File alice = new File(dir, "account/alice.yml");
		TestServer.write(alice, "name: Alice\ncoins: 3\n");
		TestServer.write(new File(dir, "account/bob.yml"), "name: Bob\ncoins: 5\n");
		File carol = new File(dir, "account/carol.yml");
		TestServer.namedPipe(carol); // the warm-up's read of carol waits until the test writes her

		MLib lib = new MLib(plugin);
		Repository<Account, String> accounts = lib.data().repository(Account.class, StorageConfig.yamlPerRecord(dir));
		// The save and the delete are issued while the warm-up is still blocked on carol's file.
		accounts.save(new Account("alice", "Alice", 99));
		accounts.delete("bob");
		Files.writeString(carol.toPath(), "name: Carol\ncoins: 7\n");
		// Writing carol releases the blocked read, so the warm-up can finish.
		accounts.ready().get();
		// The warm-up read coins 3 for alice and found bob's file. Neither may override the later
		// save of 99 or the delete.
		assertEquals(99, accounts.findCached("alice").orElseThrow().coins);
		assertFalse(accounts.findCached("bob").isPresent());
		assertEquals(7, accounts.findCached("carol").orElseThrow().coins);
		lib.data().shutdown();
		// The saved value also reaches disk at shutdown.
		assertTrue(Files.readString(alice.toPath()).contains("coins: 99"));
	}

	@Test
	void sortedAndConcreteContainersAndListsOfListsOfMapsRoundTrip() throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Games");
		File dir = new File(plugin.getDataFolder(), "boards");
		Board board = new Board();
		board.id = "main";
		// Built out of order, as "b" before "a" and "z" before "y", so the sorted containers
		// reorder them.
		board.tags = new TreeSet<>(List.of("b", "a"));
		board.ranks = new TreeMap<>(Map.of("z", 1, "y", 2));
		board.rounds = new LinkedList<>(List.of(List.of(Map.of("alice", 3), Map.of("bob", 5))));
		MLib lib = new MLib(plugin);
		lib.data().repository(Board.class, StorageConfig.yamlPerRecord(dir)).save(board);
		lib.data().shutdown();
		// Each inner list of maps is written in flow style on one line.
		assertTrue(Files.readString(new File(dir, "board/main.yml").toPath()).contains("- [{alice: 3}, {bob: 5}]"));

		MLib again = new MLib(plugin);
		Board read = again.data().repository(Board.class, StorageConfig.yamlPerRecord(dir)).findById("main").get().orElseThrow();
		assertEquals(board.tags, read.tags);
		assertEquals(board.ranks, read.ranks);
		assertEquals(board.rounds, read.rounds);
		again.data().shutdown();
	}

	@Test
	void aSingleFileThatFailsToLoadIsNotRewrittenByALaterSave() throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Shop");
		File dir = new File(plugin.getDataFolder(), "accounts");
		File file = new File(dir, "account.yml");
		// The flow list never closes, so the file is not valid YAML.
		TestServer.write(file, "alice: {name: Alice, coins: [3\n");
		MLib lib = new MLib(plugin);
		Repository<Account, String> accounts = lib.data().repository(Account.class, StorageConfig.yamlSingleFile(dir));
		// The warm-up fails, and `ready()` reports that failure.
		assertThrows(ExecutionException.class, () -> accounts.ready().get());
		accounts.save(new Account("bob", "Bob", 5));
		lib.data().shutdown();
		// Neither the later save nor shutdown may replace the unreadable file, so it is still byte
		// for byte what was written.
		assertEquals("alice: {name: Alice, coins: [3\n", Files.readString(file.toPath()));
	}
}
