/*
 * Checks that the YAML-per-record backend does not lose writes it cannot complete. A refused write
 * is kept as a .mdoc file under data-journal/<entity> and is served to reads while it waits. It is
 * replayed before the next flushed write, or when a repository for the entity is opened again
 * after shutdown. The second test shows that a stored document that no longer binds to the class
 * is moved under data-quarantine/<entity> and read as absent. The block and unblock helpers fail
 * and restore the backend by swapping the records folder with a plain file.
 */
package raltetia.AntiCaps.mlib.data.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import raltetia.AntiCaps.mlib.TestServer;
import raltetia.AntiCaps.mlib.data.annotations.Entity;
import raltetia.AntiCaps.mlib.data.annotations.Id;
import raltetia.AntiCaps.mlib.data.storage.StorageConfig;
import raltetia.AntiCaps.mlib.main.MLib;

class DurabilityTest {

	@Entity(name = "account")
	public static class Account {
		@Id
		String id;
		int coins;

		public Account() {}

		Account(String id, int coins) {
			this.id = id;
			this.coins = coins;
		}
	}

	@TempDir
	File root;

	/** A plain file takes the place of the records folder, which the YAML backend then refuses to write into. */
	private static void block(File folder) throws Exception {
		// The folder is moved aside, not deleted, so unblock can bring back the records it holds.
		Files.move(folder.toPath(), new File(folder.getPath() + ".aside").toPath());
		TestServer.write(folder, "a plain file");
	}

	/**
	 * The plain file is deleted first because Files.move without REPLACE_EXISTING throws if the
	 * target path exists.
	 */
	private static void unblock(File folder) throws Exception {
		Files.delete(folder.toPath());
		Files.move(new File(folder.getPath() + ".aside").toPath(), folder.toPath());
	}

	/**
	 * File.list returns null when the journal folder does not exist, and that case counts as 0
	 * pending entries.
	 */
	private static int pending(File journal) {
		String[] names = journal.list((dir, name) -> name.endsWith(".mdoc"));
		return names == null ? 0 : names.length;
	}

	@Test
	void refusedWritesAreJournaledReadBackAndReplayed() throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Bank");
		File dir = new File(plugin.getDataFolder(), "accounts");
		File records = new File(dir, "account");
		// Records of entity "account" live under accounts/account, and its journal lives under the
		// plugin's data-journal/account.
		File journal = new File(plugin.getDataFolder(), "data-journal/account");
		StorageConfig storage = StorageConfig.yamlPerRecord(dir);
		// The write-behind delay of 600 000 ms is ten minutes, longer than the test takes. The
		// explicit flush and shutdown calls therefore set when writes reach the backend.
		RepositoryOptions options = RepositoryOptions.builder().writeBehindMillis(600_000).build();

		MLib lib = new MLib(plugin);
		Repository<Account, String> accounts = lib.data().repository(Account.class, storage, options);
		accounts.save(new Account("alice", 10));
		accounts.flush();
		block(records);
		// The write is refused while the folder is blocked, so it is journaled as one entry.
		// findById still returns the newer 20, not the 10 on disk.
		accounts.save(new Account("alice", 20));
		accounts.flush();
		assertEquals(1, pending(journal));
		assertEquals(20, accounts.findById("alice").get().orElseThrow().coins);

		unblock(records);
		accounts.save(new Account("alice", 30));
		accounts.flush(); // the journaled write is replayed before the newer one
		assertEquals(0, pending(journal));
		assertEquals(30, accounts.findById("alice").get().orElseThrow().coins);

		// Bob's save cannot reach the blocked folder, so after shutdown his write is the single
		// journal entry left.
		block(records);
		accounts.save(new Account("bob", 5));
		lib.data().shutdown();
		assertEquals(1, pending(journal));
		unblock(records);

		MLib again = new MLib(plugin);
		Repository<Account, String> reread = again.data().repository(Account.class, storage, options);
		// The journal is already empty right after repository() returns, before any read, so
		// opening the repository replays it.
		assertEquals(0, pending(journal));
		assertEquals(5, reread.findById("bob").get().orElseThrow().coins);
		assertEquals(30, reread.findById("alice").get().orElseThrow().coins);
		again.data().shutdown();
	}

	@Test
	void documentsThatNoLongerBindAreQuarantinedAndReadAsAbsent() throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Bank");
		File dir = new File(plugin.getDataFolder(), "accounts");
		// A nested map under coins cannot bind to the int field, even though the file itself is
		// valid YAML.
		TestServer.write(new File(dir, "account/carol.yml"), "coins:\n  nested: map\n");

		MLib lib = new MLib(plugin);
		Repository<Account, String> accounts = lib.data().repository(Account.class, StorageConfig.yamlPerRecord(dir));
		assertFalse(accounts.findById("carol").get().isPresent());
		// After ready() completes, the record is not cached either. Its file has been moved to a
		// quarantine name that starts with its id and a dash.
		accounts.ready().get();
		assertFalse(accounts.findCached("carol").isPresent());
		String[] quarantined = new File(plugin.getDataFolder(), "data-quarantine/account").list();
		assertTrue(quarantined.length > 0 && quarantined[0].startsWith("carol-"));
		lib.data().shutdown();
	}
}
