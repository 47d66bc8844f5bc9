package raltetia.AntiCaps.mlib.data.storage;

import java.io.File;
import java.util.Locale;

import lombok.Getter;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Where a schema's data lives — built by the plugin (usually from config) and handed over as an
 * opaque value.
 */
@Getter
public class StorageConfig {

	public enum Type {
		/** One YAML file per record (directory). */
		YAML_PER_RECORD,
		/** One YAML file per entity holding all records. */
		YAML_SINGLE_FILE,
		/** Relational database. */
		MYSQL,
		/** MongoDB document store. */
		MONGO
	}

	private final Type type;

	// YAML
	private final File directory;

	// MySQL
	private final String host;
	private final int port;
	private final String database;
	private final String username;
	private final String password;
	private final int poolSize;

	// Mongo
	private final String mongoUri;

	private final String redisHost;
	private final int redisPort;
	private final String redisPassword;

	private StorageConfig(
			Type type,
			File directory,
			String host,
			int port,
			String database,
			String username,
			String password,
			String mongoUri,
			int poolSize
	) {
		this(type, directory, host, port, database, username, password, mongoUri, poolSize, null, 0, null);
	}

	private StorageConfig(
			Type type,
			File directory,
			String host,
			int port,
			String database,
			String username,
			String password,
			String mongoUri,
			int poolSize,
			String redisHost,
			int redisPort,
			String redisPassword
	) {
		this.type = type;
		this.directory = directory;
		this.host = host;
		this.port = port;
		this.database = database;
		this.username = username;
		this.password = password;
		this.mongoUri = mongoUri;
		this.poolSize = poolSize;
		this.redisHost = redisHost;
		this.redisPort = redisPort;
		this.redisPassword = redisPassword;
	}

	/** This storage config with the Redis cache layer enabled (fluent — composes with any base type). */
	public StorageConfig withRedis(String host, int port, String password) {
		return new StorageConfig(type, directory, this.host, this.port, database, username, this.password, mongoUri,
				poolSize, host, port, password);
	}

	/** Whether the Redis cache layer is enabled. */
	public boolean hasRedis() {
		return redisHost != null && !redisHost.isEmpty();
	}

	public static StorageConfig yamlPerRecord(File dir) {
		return new StorageConfig(Type.YAML_PER_RECORD, dir, null, 0, null, null, null, null, 0);
	}

	public static StorageConfig yamlSingleFile(File dir) {
		return new StorageConfig(Type.YAML_SINGLE_FILE, dir, null, 0, null, null, null, null, 0);
	}

	public static StorageConfig mysql(
			String host,
			int port,
			String database,
			String username,
			String password
	) {
		return new StorageConfig(Type.MYSQL, null, host, port, database, username, password, null, 6);
	}

	public static StorageConfig mongo(String uri, String database) {
		return new StorageConfig(Type.MONGO, null, null, 0, database, null, null, uri, 0);
	}

	/**
	 * Builds a config from a plugin config section of this shape:
	 *
	 * <pre>
	 *   storage:
	 *     type: yaml | yaml-single | mysql | mongo
	 *     directory: data          # yaml only — relative to the plugin data folder
	 *     host: localhost          # mysql
	 *     port: 3306
	 *     database: minecraft
	 *     username: root
	 *     password: ""
	 *     uri: mongodb://localhost:27017  # mongo
	 * </pre>
	 */
	public static StorageConfig fromSection(ConfigurationSection section, File pluginDataFolder) {
		StorageConfig base = baseFromSection(section, pluginDataFolder);
		// Optional cache layer: a `redis` sub-section enables it for any base type.
		ConfigurationSection redis = section.getConfigurationSection("redis");
		if (redis != null && redis.getString("host", "").length() > 0)
			return base.withRedis(redis.getString("host"), redis.getInt("port", 6379),
					redis.getString("password", ""));
		return base;
	}

	private static StorageConfig baseFromSection(ConfigurationSection section, File pluginDataFolder) {
		String type = section.getString("type", "yaml").toLowerCase(Locale.ROOT);
		switch (type) {
			case "yaml":
			case "yml":
			case "flatfile":
				return yamlPerRecord(new File(pluginDataFolder, section.getString("directory", "data")));
			case "yaml-single":
				return yamlSingleFile(new File(pluginDataFolder, section.getString("directory", "data")));
			case "mysql":
			case "mariadb":
				return mysql(
						section.getString("host", "localhost"),
						section.getInt("port", 3306),
						section.getString("database", "minecraft"),
						section.getString("username", "root"),
						section.getString("password", "")
				);
			case "mongo":
			case "mongodb":
				return mongo(section.getString("uri", "mongodb://localhost:27017"),
						section.getString("database", "minecraft"));
			default:
				throw new IllegalArgumentException(
						"Unknown storage type \"" + type + "\" (yaml | yaml-single | mysql | mongo)");
		}
	}

	/**
	 * A stable media identity — changes whenever the storage location does
	 * (host/port/database/directory), never the contents, and never passwords.
	 */
	public String fingerprint() {
		switch (type) {
			case YAML_PER_RECORD:
				return "yaml-per-record:" + directory.getAbsolutePath();
			case YAML_SINGLE_FILE:
				return "yaml-single:" + directory.getAbsolutePath();
			case MYSQL:
				return "mysql:" + host + ":" + port + "/" + database + ":" + username;
			case MONGO:
				// Strip credentials out of the URI for the fingerprint.
				return "mongo:" + stripCredentials(mongoUri) + "/" + database;
			default:
				throw new IllegalStateException();
		}
	}

	private static String stripCredentials(String uri) {
		int at = uri.indexOf('@');
		int scheme = uri.indexOf("://");
		if (at > 0 && scheme > 0 && at > scheme)
			return uri.substring(0, scheme + 3) + uri.substring(at + 1);
		return uri;
	}

}
