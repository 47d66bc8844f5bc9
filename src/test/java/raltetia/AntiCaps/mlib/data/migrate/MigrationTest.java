/*
 * Checks schema migration: data written under an older class version is upgraded when it is read
 * through a newer class that shares its entity name or config file. Each chain is registered on
 * the new MLib before the first read. The steps are keyed by the version they upgrade from and run
 * in version order. A second test covers the refused cases: a file newer than the class, an
 * unversioned file with no chain, and a duplicate step. In each refused case the file on disk is
 * left unchanged.
 */
package raltetia.AntiCaps.mlib.data.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import raltetia.AntiCaps.mlib.TestServer;
import raltetia.AntiCaps.mlib.data.annotations.Configuration;
import raltetia.AntiCaps.mlib.data.annotations.Entity;
import raltetia.AntiCaps.mlib.data.annotations.Id;
import raltetia.AntiCaps.mlib.data.annotations.SchemaVersion;
import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.repo.Repository;
import raltetia.AntiCaps.mlib.data.storage.StorageConfig;
import raltetia.AntiCaps.mlib.main.MLib;

class MigrationTest {

	/**
	 * OldWallet and Wallet share the entity name "wallet", so they read and write the same
	 * records, at schema versions 1 and 3.
	 */
	@Entity(name = "wallet")
	@SchemaVersion(1)
	public static class OldWallet {
		@Id
		String id;
		long cents;
	}

	@Entity(name = "wallet")
	@SchemaVersion(3)
	public static class Wallet {
		@Id
		String id;
		double coins;
		String currency;
	}

	/**
	 * OldRewards has no SchemaVersion. The chains below start its file at step 0, and such a file
	 * with no chain at all is refused.
	 */
	@Configuration("rewards.yml")
	public static class OldRewards {
		/**
		 * The first getConfigObject call writes this default, leaving "daily: 5" in rewards.yml.
		 * That value is later read back as dailyCoins.
		 */
		int daily = 5;
	}

	@Configuration("rewards.yml")
	@SchemaVersion(2)
	public static class Rewards {
		/**
		 * After step 0 renames the key daily to daily-coins, the value binds to this field.
		 */
		int dailyCoins;
		boolean enabled;
	}

	@TempDir
	File root;

	@Test
	void oldRecordsAndAnOldConfigFileAreUpgradedByTheirChains() throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Bank");
		StorageConfig storage = StorageConfig.yamlPerRecord(new File(plugin.getDataFolder(), "wallets"));
		MLib old = new MLib(plugin);
		OldWallet saved = new OldWallet();
		saved.id = "alice";
		saved.cents = 250;
		Repository<OldWallet, String> oldWallets = old.data().repository(OldWallet.class, storage);
		oldWallets.save(saved);
		oldWallets.flush();
		old.data().getConfigObject(OldRewards.class);
		old.data().shutdown();

		MLib lib = new MLib(plugin);
		// Steps may be added in any order. Alice's record, at version 1, runs step 1 and then step
		// 2. Worked through: 250 cents becomes 250 / 100.0 = 2.5 coins and cents is removed, then
		// currency is set to "gold", which brings the record to version 3.
		lib.data().migrations(Wallet.class)
				.add(2, doc -> doc.set("currency", Node.of("gold")))
				.add(1, doc -> doc.set("coins", Node.of(doc.get("cents").asLong() / 100.0)).remove("cents"));
		// The unversioned rewards file runs step 0 (the rename) and then step 1 (setting enabled
		// to true), ending at schema 2.
		lib.data().migrations(Rewards.class)
				.add(0, doc -> doc.rename("daily", "daily-coins"))
				.add(1, doc -> doc.set("enabled", Node.of(true)).remove("daily-coins.old"));
		Wallet wallet = lib.data().repository(Wallet.class, storage).findById("alice").get().orElseThrow();
		assertEquals(2.5, wallet.coins);
		assertEquals("gold", wallet.currency);

		Rewards rewards = lib.data().getConfigObject(Rewards.class);
		assertEquals(5, rewards.dailyCoins);
		assertTrue(rewards.enabled);
		String text = Files.readString(new File(plugin.getDataFolder(), "rewards.yml").toPath());
		// After migration the file is written back with __schema: 2 and without the old daily key.
		// The text is passed as the failure message.
		assertTrue(text.contains("__schema: 2\n") && !text.contains("daily:"), text);
		lib.data().shutdown();
	}

	@Test
	void aConfigFileFromANewerOrUnchainedVersionAndADuplicateStepAreRefusedAndLeaveAllUntouched() throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Rewards");
		File file = new File(plugin.getDataFolder(), "rewards.yml");
		MLib lib = new MLib(plugin);
		// Each text is refused. The first claims schema 3, newer than the Rewards class's 2. The
		// second has no schema and no chain is registered yet. After each refusal the file still
		// holds exactly what was written.
		for (String text : new String[] {"__schema: 3\ndaily-coins: 9\n", "daily: 9\n"}) {
			TestServer.write(file, text);
			assertThrows(MappingException.class, () -> lib.data().getConfigObject(Rewards.class));
			assertEquals(text, Files.readString(file.toPath()));
		}

		MigrationChain chain = lib.data().migrations(Rewards.class)
				.add(0, doc -> doc.rename("daily", "daily-coins"))
				.add(1, doc -> doc.set("enabled", Node.of(true)));
		// A second step for version 0 is refused with IllegalStateException. The chain as first
		// built still works: the file left by the loop, "daily: 9", migrates to dailyCoins 9.
		assertThrows(IllegalStateException.class, () -> chain.add(0, doc -> doc.remove("daily")));
		assertEquals(9, lib.data().getConfigObject(Rewards.class).dailyCoins);
		lib.data().shutdown();
	}
}
