/*
 * Each test builds `Hero` repositories on a backend chosen by `storage(kind)`: MariaDB on the
 * local default port, an in-memory MongoDB started per test on a free port, per-record YAML, or
 * either remote store with Redis added. `setUp` drops the hero table and starts a new Mongo, so
 * every test begins empty. Several tests open two MLib instances on one plug-in, which then act as
 * separate clients of the same data. They check restarts, parity between remote and YAML queries,
 * one pool shared through the services manager, atomic updates and lock timeouts.
 */
package raltetia.AntiCaps.mlib.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import raltetia.AntiCaps.mlib.TestServer;
import raltetia.AntiCaps.mlib.data.annotations.Entity;
import raltetia.AntiCaps.mlib.data.annotations.Id;
import raltetia.AntiCaps.mlib.data.annotations.Indexed;
import raltetia.AntiCaps.mlib.data.query.Sort;
import raltetia.AntiCaps.mlib.data.repo.DataLock;
import raltetia.AntiCaps.mlib.data.repo.LockManager.LockTimeoutException;
import raltetia.AntiCaps.mlib.data.repo.Repository;
import raltetia.AntiCaps.mlib.data.storage.StorageConfig;
import raltetia.AntiCaps.mlib.main.MLib;

/** Repositories, queries and leases on MariaDB (the test database), an in-process MongoDB and Redis. */
class RemoteRepositoryTest {

	/**
	 * The schema name used in both the JDBC URL of `setUp` and the MySQL storage config. Both log
	 * in as root with an empty password.
	 */
	static final String DB = "mlib_test";

	/**
	 * The entity name yields the table "remote_test_hero" that `setUp` drops.
	 */
	@Entity(name = "remote-test-hero")
	public static class Hero {
		@Id
		String id;
		String name;
		int level;
		@Indexed
		String team;

		public Hero() {}

		Hero(String id, String name, int level, String team) {
			this.id = id;
			this.name = name;
			this.level = level;
			this.team = team;
		}
	}

	@TempDir
	File root;
	MongoServer mongo;
	String mongoUri;

	@BeforeEach
	void setUp() throws Exception {
		mongo = new MongoServer(new MemoryBackend());
		// Port 0 binds a free port, which is read back into `mongoUri`.
		mongo.bind("127.0.0.1", 0);
		mongoUri = "mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort();
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + DB, "root", "")) {
			// Rows left by an earlier run would break the counts and id lists, so the table is
			// dropped before each test.
			connection.createStatement().executeUpdate("DROP TABLE IF EXISTS remote_test_hero");
		}
	}

	@AfterEach
	void tearDown() {
		mongo.shutdownNow();
	}

	/**
	 * Unknown kinds, such as "yaml", fall through to per-record YAML under the temporary folder.
	 */
	StorageConfig storage(String kind) {
		switch (kind) {
			case "mysql":
				return StorageConfig.mysql("127.0.0.1", 3306, DB, "root", "");
			case "mongo":
				return StorageConfig.mongo(mongoUri, "mlib");
			case "mysql+redis":
				return storage("mysql").withRedis("127.0.0.1", 6379, "");
			case "mongo+deadredis":
				// Redis is pointed at port 1, where it is expected to be unreachable, to show that
				// Mongo storage still works without it.
				return storage("mongo").withRedis("127.0.0.1", 1, "");
			default:
				return StorageConfig.yamlPerRecord(new File(root, "yaml"));
		}
	}

	Repository<Hero, String> heroes(MLib lib, String kind) {
		return lib.data().repository(Hero.class, storage(kind));
	}

	@ParameterizedTest
	@ValueSource(strings = {"mysql", "mongo"})
	void recordsSurviveANewDataApi(String kind) throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Guild");
		MLib lib = new MLib(plugin);
		Repository<Hero, String> heroes = heroes(lib, kind);
		heroes.save(new Hero("alice", "Alice", 3, "red"));
		heroes.save(new Hero("bob", "Bob", 5, "blue"));
		heroes.save(new Hero("carol", "Carol", 7, "red"));
		// Carol is deleted before shutdown, so after the restart only alice and bob may remain.
		heroes.delete("carol");
		assertEquals(3, heroes.findById("alice").get().orElseThrow().level);
		lib.data().shutdown();
		// the plug-in restarts as on a server: disabling it drops the pool it published
		CraftServer server = (CraftServer) plugin.getServer();
		server.disablePlugin(plugin);
		server.enablePlugin(plugin);

		MLib again = new MLib(plugin);
		Repository<Hero, String> reread = heroes(again, kind);
		assertEquals("Bob", reread.findById("bob").get().orElseThrow().name);
		assertFalse(reread.findById("carol").get().isPresent());
		// Ids are sorted first because the order of `findAll` is not the same on every backend.
		assertEquals(List.of("alice", "bob"), ids(reread.findAll().get()).stream().sorted().collect(Collectors.toList()));
		again.data().shutdown();
	}

	@ParameterizedTest
	@ValueSource(strings = {"mysql", "mongo"})
	void queriesGiveWhatYamlGives(String kind) throws Exception {
		MLib remote = new MLib(TestServer.plugin(root, "Remote"));
		MLib yaml = new MLib(TestServer.plugin(root, "Local"));
		// Both stores get the same nine heroes. For i = 0..8, levels are (i*5)%9 =
		// 0,5,1,6,2,7,3,8,4, teams cycle red, blue, green, and h4 has no name.
		for (Repository<Hero, String> heroes : List.of(heroes(remote, kind), heroes(yaml, "yaml"))) {
			String[] teams = {"red", "blue", "green"};
			for (int i = 0; i < 9; i++)
				heroes.save(new Hero("h" + i, i == 4 ? null : "Hero " + i, (i * 5) % 9, teams[i % 3]));
		}
		List<List<String>> found = new ArrayList<>();
		for (Repository<Hero, String> heroes : List.of(heroes(remote, kind), heroes(yaml, "yaml"))) {
			// Red or blue gives h0, h1, h3, h4, h6 and h7. Level above 1 drops h0, and level not 6
			// drops h3. Sorting by name with the null first gives h4, h1, h6, h7, and skip 1 with
			// limit 3 leaves h1, h6, h7.
			found.add(ids(heroes.query().where("team").in(List.of("red", "blue")).and("level").gt(1)
					.and("level").ne(6).sortBy("name", Sort.ASC).skip(1).limit(3).find().get()));
			// Levels of 4 or less are 0, 1, 2, 3 and 4, held by h0, h2, h4, h6 and h8, so the
			// count is 5 on both stores.
			found.add(List.of(String.valueOf(heroes.query().where("level").lte(4).count().get())));
		}
		// Entries 0 and 1 are the remote results and entries 2 and 3 the YAML ones, so the two
		// halves must be equal.
		assertEquals(found.subList(2, 4), found.subList(0, 2));
		assertEquals(List.of("h1", "h6", "h7"), found.get(0)); // a missing name sorts first, as in SQL and Mongo
		remote.data().shutdown();
		yaml.data().shutdown();
	}

	@Test
	void twoPluginsShareOnePool() throws Exception {
		// Both plug-ins run on one server, so they see the same services manager.
		CraftServer server = new CraftServer();
		JavaPlugin first = TestServer.plugin(server, root, "First", "");
		JavaPlugin second = TestServer.plugin(server, root, "Second", "");
		MLib one = new MLib(first);
		MLib two = new MLib(second);
		heroes(one, "mysql");
		Repository<Hero, String> borrowed = heroes(two, "mysql");
		// Exactly one `DataSource` may be registered, and it belongs to the plug-in that opened
		// MySQL first.
		var pools = server.getServicesManager().getRegistrations(DataSource.class);
		assertEquals(1, pools.size());
		assertEquals(first, pools.iterator().next().getPlugin());

		borrowed.save(new Hero("dave", "Dave", 2, "red"));
		// The flush pushes the save out before the other instance reads it.
		borrowed.flush();
		assertEquals("Dave", heroes(one, "mysql").findById("dave").get().orElseThrow().name);
		two.data().shutdown();
		one.data().shutdown();
	}

	@ParameterizedTest
	@ValueSource(strings = {"mysql", "mongo", "mysql+redis"})
	void concurrentAtomicUpdatesBothCount(String kind) throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Arena");
		MLib one = new MLib(plugin);
		// Two MLib instances on one plug-in behave as two separate clients of the same store.
		MLib two = new MLib(plugin);
		// A random id keeps runs apart on the shared MySQL and Redis.
		String id = UUID.randomUUID().toString();
		List<CompletableFuture<Hero>> updates = new ArrayList<>();
		for (MLib lib : List.of(one, two))
			updates.add(heroes(lib, kind).updateAtomic(id, hero -> {
				hero.level++;
				sleep(300);
			}));
		CompletableFuture.allOf(updates.toArray(new CompletableFuture[0])).get();
		assertEquals(2, heroes(one, kind).findById(id).get().orElseThrow().level);
		two.data().shutdown();
		one.data().shutdown();
	}

	@ParameterizedTest
	@ValueSource(strings = {"mysql+redis", "mysql", "mongo+deadredis"})
	void aHeldLockMakesAnotherTimeOut(String kind) throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Vault");
		MLib one = new MLib(plugin);
		MLib two = new MLib(plugin);
		String id = UUID.randomUUID().toString();
		// The first instance holds the lock for up to 1000 ms, so the second, which waits only 400
		// ms, must time out.
		try (DataLock held = heroes(one, kind).lock(id, 1000)) {
			assertThrows(LockTimeoutException.class, () -> heroes(two, kind).lock(id, 400));
		}
		// Once the held lock is closed, the second instance can take it.
		heroes(two, kind).lock(id, 1000).close();
		two.data().shutdown();
		one.data().shutdown();
	}

	static List<String> ids(List<Hero> heroes) {
		return heroes.stream().map(hero -> hero.id).collect(Collectors.toList());
	}

	/**
	 * An interrupt is not swallowed: the thread's interrupt flag is set again.
	 */
	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
