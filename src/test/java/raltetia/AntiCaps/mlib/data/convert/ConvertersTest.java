/*
 * Saves a `Home` holding one field of each built-in converted type into per-record YAML, together
 * with a custom `Money` type and a long that uses a field-level converter. The test then starts a
 * new MLib and reads the record back. `MoneyConverter` is registered on each instance before its
 * repository is opened. The checks compare each field, except `Vector` and `MultiMessage`, which
 * are compared through their getters.
 */
package raltetia.AntiCaps.mlib.data.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import raltetia.AntiCaps.mlib.TestServer;
import raltetia.AntiCaps.mlib.classes.messages.MultiMessage;
import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.annotations.Convert;
import raltetia.AntiCaps.mlib.data.annotations.Entity;
import raltetia.AntiCaps.mlib.data.annotations.Id;
import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.repo.Repository;
import raltetia.AntiCaps.mlib.data.storage.StorageConfig;
import raltetia.AntiCaps.mlib.main.MLib;

class ConvertersTest {

	@Entity
	public static class Home {
		@Id
		String id;
		Location spawn;
		Vector velocity;
		World world;
		OfflinePlayer owner;
		PotionEffect effect;
		GameProfile profile;
		Instant since;
		Duration cooldown;
		BigDecimal balance;
		MultiMessage greeting;
		MultiMessage motd;
		Money price;
		/**
		 * The annotation applies `CentsConverter` to this one field instead of the usual handling
		 * of a long.
		 */
		@Convert(CentsConverter.class)
		long tip;

		public Home() {}
	}

	/** A custom type that no built-in converter knows. */
	public static class Money {
		final long cents;

		Money(long cents) {
			this.cents = cents;
		}
	}

	public static class MoneyConverter implements TypeConverter<Money> {
		public Class<Money> type() {
			return Money.class;
		}

		public Node serialize(Money value, DataMapper mapper) {
			// Writes cents as whole units, a dot and the remainder, so 1999 becomes "19.99".
			return Node.of(value.cents / 100 + "." + value.cents % 100);
		}

		public Money deserialize(Node node, DataMapper mapper) {
			// "19.99" moved two places right is 1999. `longValueExact` throws if any fraction is
			// left.
			return new Money(new BigDecimal(node.asString()).movePointRight(2).longValueExact());
		}
	}

	public static class CentsConverter implements TypeConverter<Long> {
		public Class<Long> type() {
			return Long.class;
		}

		public Node serialize(Long value, DataMapper mapper) {
			// 42 becomes "c42", and `deserialize` drops the first character to parse it back.
			return Node.of("c" + value);
		}

		public Long deserialize(Node node, DataMapper mapper) {
			return Long.parseLong(node.asString().substring(1));
		}
	}

	@TempDir
	File root;

	@Test
	void everyBuiltInAndCustomTypeRoundTrips() throws Exception {
		CraftServer server = new CraftServer();
		JavaPlugin plugin = TestServer.plugin(server, root, "Homes", "");
		// The world is added to the test server so that `Location` and `World` can be resolved
		// again when read.
		World world = server.addWorld("world");
		File dir = new File(plugin.getDataFolder(), "homes");
		YamlConfiguration messages = new YamlConfiguration();
		// The greeting section has text, centering, one sound and two commands, one without a
		// delay. The motd is a plain string.
		messages.loadFromString("greeting:\n  text: [Hello, there]\n  centered: true\n"
				+ "  sounds:\n    a: {type: LEVEL_UP, volume: 0.5, pitch: 2.0, delay: 3}\n"
				+ "  commands:\n    a: {command: say hi, executor: console, delay: 20}\n    b: {command: spawn, executor: player}\n"
				+ "motd: Welcome\n");

		Home home = new Home();
		home.id = "h1";
		home.spawn = new Location(world, 1.5, 64, -3.25, 90f, 10f);
		home.velocity = new Vector(0.5, -1, 2);
		home.world = world;
		UUID ownerId = UUID.randomUUID();
		home.owner = server.getOfflinePlayer(ownerId);
		home.effect = new PotionEffect(PotionEffectType.SPEED, 200, 1, true, false);
		home.profile = new GameProfile(ownerId, "Alice");
		// One property has a signature and one has none, so both forms must round-trip.
		home.profile.getProperties().put("textures", new Property("textures", "abc", "sig"));
		home.profile.getProperties().put("cape", new Property("cape", "red", null));
		// The instant carries milliseconds, which must survive.
		home.since = Instant.ofEpochMilli(1_700_000_000_123L);
		home.cooldown = Duration.ofSeconds(90);
		// The balance has more digits than a double holds, so it checks exact decimal storage.
		home.balance = new BigDecimal("12345678901234567890.000001");
		home.greeting = new MultiMessage(messages, "", "greeting");
		home.motd = new MultiMessage(messages, "", "motd");
		home.price = new Money(1999);
		home.tip = 42;

		MLib lib = new MLib(plugin);
		lib.data().registerConverter(new MoneyConverter());
		lib.data().repository(Home.class, StorageConfig.yamlPerRecord(dir)).save(home);
		lib.data().shutdown();

		MLib again = new MLib(plugin);
		again.data().registerConverter(new MoneyConverter());
		Repository<Home, String> homes = again.data().repository(Home.class, StorageConfig.yamlPerRecord(dir));
		Home read = homes.findById("h1").get().orElseThrow();
		again.data().shutdown();

		assertEquals(home.spawn, read.spawn);
		// The vector is compared coordinate by coordinate.
		assertEquals(List.of(0.5, -1.0, 2.0), List.of(read.velocity.getX(), read.velocity.getY(), read.velocity.getZ()));
		assertEquals(world, read.world);
		assertEquals(ownerId, read.owner.getUniqueId());
		assertEquals(home.effect, read.effect);
		assertEquals(home.profile, read.profile);
		assertEquals(home.profile.getProperties(), read.profile.getProperties());
		assertEquals(home.since, read.since);
		assertEquals(home.cooldown, read.cooldown);
		assertEquals(home.balance, read.balance);
		assertEquals(List.of("Hello", "there"), read.greeting.getMessage().getRawMessages());
		assertEquals(true, read.greeting.getMessage().isCentered());
		var sound = read.greeting.getSound().getSounds().get(0);
		assertEquals(List.of("LEVEL_UP", 0.5f, 2.0f, 3), List.of(sound.getName(), sound.getVolume(), sound.getPitch(), sound.getDelay()));
		var commands = read.greeting.getCommand().getCommands();
		// Command b gave no delay, so it reads back as 0.
		assertEquals(List.of("say hi", "console", 20, "spawn", "player", 0), List.of(commands.get(0).getCommand(),
				commands.get(0).getExecutor(), commands.get(0).getDelay(), commands.get(1).getCommand(),
				commands.get(1).getExecutor(), commands.get(1).getDelay()));
		assertEquals(List.of("Welcome"), read.motd.getMessage().getRawMessages());
		// The motd had no sounds, so its sound part is null.
		assertNull(read.motd.getSound());
		assertEquals(1999, read.price.cents);
		assertEquals(42, read.tip);
	}
}
