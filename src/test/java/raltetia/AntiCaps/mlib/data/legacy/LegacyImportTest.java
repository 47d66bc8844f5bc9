/*
 * Checks that importLegacy copies records from an old YAML section, keyed by id, into an entity
 * repository, and that records already stored there are kept. A world named "world" is registered
 * and the legacy text is loaded. Bob is then saved through the repository and flushed, so he
 * exists before the import runs. The import is run twice: the first run counts only Alice as new
 * and the second counts nothing. The reads that follow check her plain fields, a Bukkit-serialized
 * Location and ItemStack, and a GameProfile rebuilt from nested classname maps.
 */
package raltetia.AntiCaps.mlib.data.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import raltetia.AntiCaps.mlib.TestServer;
import raltetia.AntiCaps.mlib.data.annotations.Entity;
import raltetia.AntiCaps.mlib.data.annotations.Id;
import raltetia.AntiCaps.mlib.data.repo.Repository;
import raltetia.AntiCaps.mlib.data.storage.StorageConfig;
import raltetia.AntiCaps.mlib.main.MLib;

class LegacyImportTest {

	/**
	 * The id field is absent from each legacy record. The test still finds the records as "alice"
	 * and "bob", so the import has to take each id from the record's section key.
	 */
	@Entity
	public static class Member {
		@Id
		String id;
		String name;
		int coins;
		Location home;
		ItemStack hand;
		GameProfile skin;

		public Member() {}
	}

	/**
	 * The home and hand values use Bukkit's "==" serialized form. The skin value is a tree of
	 * classname maps, down to a property map whose entries sit under entry keys. Bob has only a
	 * name and coins, and the import must not apply his 99 coins over the stored record.
	 */
	private static final String LEGACY = """
			members:
			  alice:
			    name: Alice
			    coins: 10
			    home:
			      ==: org.bukkit.Location
			      world: world
			      x: 1.5
			      y: 64.0
			      z: -2.0
			      yaw: 90.0
			      pitch: 0.0
			    hand:
			      ==: org.bukkit.inventory.ItemStack
			      type: DIAMOND
			      amount: 3
			    skin:
			      classname: com.mojang.authlib.GameProfile
			      id:
			        classname: java.util.UUID
			        value: 0f8fad5b-d9cb-469f-a165-70867728950e
			      name: Alice
			      properties:
			        classname: com.mojang.authlib.properties.PropertyMap
			        entries:
			          entry0:
			            key: textures
			            value:
			              classname: com.mojang.authlib.properties.Property
			              name: textures
			              value: abc
			              signature: sig
			  bob:
			    name: Bob
			    coins: 99
			""";

	@TempDir
	File root;

	@Test
	void legacyRecordsAreImportedAndExistingOnesKept() throws Exception {
		CraftServer server = new CraftServer();
		JavaPlugin plugin = TestServer.plugin(server, root, "Club", "");
		// The Location's world is stored only by name, so a world called "world" must exist for
		// the home value to resolve. The expected Location also uses this world.
		World world = server.addWorld("world");
		YamlConfiguration legacy = new YamlConfiguration();
		legacy.loadFromString(LEGACY);

		MLib lib = new MLib(plugin);
		Repository<Member, String> members = lib.data().repository(Member.class,
				StorageConfig.yamlPerRecord(new File(plugin.getDataFolder(), "members")));
		// Bob is saved with 5 coins and flushed before the import, so the import finds him already
		// stored.
		Member bob = new Member();
		bob.id = "bob";
		bob.coins = 5;
		members.save(bob);
		members.flush();

		// The first call returns 1 because Bob already exists and only Alice is added. The second
		// call returns 0 because both ids are now present.
		assertEquals(1, lib.data().importLegacy(Member.class, legacy.getConfigurationSection("members")));
		assertEquals(0, lib.data().importLegacy(Member.class, legacy.getConfigurationSection("members")));
		Member alice = members.findById("alice").get().orElseThrow();
		assertEquals(List.of("Alice", 10), List.of(alice.name, alice.coins));
		assertEquals(new Location(world, 1.5, 64, -2, 90, 0), alice.home);
		assertEquals(new ItemStack(Material.DIAMOND, 3), alice.hand);
		assertEquals(new GameProfile(UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e"), "Alice"), alice.skin);
		// GameProfile's equals compares only the id and name, so the textures property is compared
		// here on its own.
		assertEquals(List.of(new Property("textures", "abc", "sig")), List.copyOf(alice.skin.getProperties().get("textures")));
		// Bob keeps the 5 coins that were saved, not the legacy 99.
		assertEquals(5, members.findById("bob").get().orElseThrow().coins);
		lib.data().shutdown();
	}
}
