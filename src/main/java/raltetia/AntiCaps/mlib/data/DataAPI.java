/*
 * Central entry point of the data subsystem, wiring together converters, a mapper, migrations,
 * YAML handling, config binding with file watching, and one repository per entity class. Each call
 * to repository() builds a storage backend from a StorageConfig, initialises it with the entity's
 * field layout, and copies data over if the stored fingerprint shows the backend changed. It then
 * picks a lock manager and starts the repository. Two shared daemon executors, one for IO and one
 * for scheduled work, are handed to every repository and to the config watcher. The import methods
 * write straight into a repository's backend, and shutdown() closes repositories before stopping
 * the executors.
 */
package raltetia.AntiCaps.mlib.data;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.sql.DataSource;

import raltetia.AntiCaps.mlib.data.config.ConfigBinder;
import raltetia.AntiCaps.mlib.data.config.ConfigWatcher;
import raltetia.AntiCaps.mlib.data.convert.ConverterRegistry;
import raltetia.AntiCaps.mlib.data.convert.TypeConverter;
import raltetia.AntiCaps.mlib.data.convert.defaults.DefaultConverters;
import raltetia.AntiCaps.mlib.data.convert.messages.MultiMessageConverter;
import raltetia.AntiCaps.mlib.data.io.AtomicFiles;
import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.legacy.LegacyImporter;
import raltetia.AntiCaps.mlib.data.meta.EntityMetamodel;
import raltetia.AntiCaps.mlib.data.meta.FieldModel;
import raltetia.AntiCaps.mlib.data.migrate.MigrationChain;
import raltetia.AntiCaps.mlib.data.migrate.MigrationRegistry;
import raltetia.AntiCaps.mlib.data.repo.LocalLockManager;
import raltetia.AntiCaps.mlib.data.repo.LockManager;
import raltetia.AntiCaps.mlib.data.repo.MongoLockManager;
import raltetia.AntiCaps.mlib.data.repo.RedisLockManager;
import raltetia.AntiCaps.mlib.data.repo.Repository;
import raltetia.AntiCaps.mlib.data.repo.RepositoryOptions;
import raltetia.AntiCaps.mlib.data.repo.SqlLockManager;
import raltetia.AntiCaps.mlib.data.storage.BackendContext;
import raltetia.AntiCaps.mlib.data.storage.StorageBackend;
import raltetia.AntiCaps.mlib.data.storage.StorageConfig;
import raltetia.AntiCaps.mlib.data.storage.YamlPerRecordBackend;
import raltetia.AntiCaps.mlib.data.storage.YamlSingleFileBackend;
import raltetia.AntiCaps.mlib.data.storage.mongo.MongoBackend;
import raltetia.AntiCaps.mlib.data.storage.sql.ConnectionProvider;
import raltetia.AntiCaps.mlib.data.storage.sql.DataSourceConnectionProvider;
import raltetia.AntiCaps.mlib.data.storage.sql.MiniPool;
import raltetia.AntiCaps.mlib.data.storage.sql.MiniPoolDataSource;
import raltetia.AntiCaps.mlib.data.storage.sql.MySqlBackend;
import raltetia.AntiCaps.mlib.data.yaml.MamlYamlPort;
import raltetia.AntiCaps.mlib.data.yaml.YamlPort;
import raltetia.AntiCaps.mlib.main.MLib;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The entry point of the data subsystem. Obtain it via {@code lib.data()}.
 */
public class DataAPI {

    /**
     * Falls back to standard output when no logger is given, so every later logger.accept call can
     * skip a null check.
     */
    private final Consumer<String> logger;
    private final ConverterRegistry registry = new ConverterRegistry();
    private final DataMapper mapper;
    private final MigrationRegistry migrations = new MigrationRegistry();
    private final YamlPort yaml = new MamlYamlPort();
    private final ConfigBinder configBinder;
    private final ConfigWatcher configWatcher;

    // named daemon pools: one for backend IO, one for scheduled work
    private final ExecutorService io;
    private final ScheduledExecutorService scheduler;

    /**
     * Both maps are keyed by entity class and filled together in repository(); backends lets the
     * import methods reach a repository's storage directly.
     */
    private final Map<Class<?>, Repository<?, ?>> repositories = new ConcurrentHashMap<>();
    private final Map<Class<?>, StorageBackend> backends = new ConcurrentHashMap<>();
    private final JavaPlugin plugin;
    /**
     * Volatile so a shutdown started on one thread is seen by a later shutdown call on another
     * thread, making the second call return at once.
     */
    private volatile boolean closed;

    public DataAPI(MLib library, Consumer<String> logger) {
        // A null library is allowed: plugin stays null, and the data folder, service sharing and
        // main-thread rescheduling then all take their plugin-less paths.
        this.plugin = library != null ? library.getPlugin() : null;
        this.logger = logger != null ? logger : System.out::println;
        this.mapper = new DataMapper(registry, this.logger);
        // The default converters go into the same registry object the mapper was just given, so
        // the mapper sees them.
        DefaultConverters.registerAll(registry);
        if (library != null) {
            // The message converter needs the library instance, so it is only available when one
            // was passed in.
            registry.register(new MultiMessageConverter(library));
        }
        // Two IO threads named MLib-Data-IO-1 and MLib-Data-IO-2, plus one scheduler thread, are
        // created here and shared by all repositories.
        this.io = Executors.newFixedThreadPool(2, namedThreads("MLib-Data-IO"));
        this.scheduler = Executors.newSingleThreadScheduledExecutor(namedThreads("MLib-Data-Scheduler"));
        // Config files live in the plugin's data folder, or in the working directory without a
        // plugin; runRebind is passed so the binder can apply reloaded values through it.
        this.configBinder =
                new ConfigBinder(
                        plugin != null ? plugin.getDataFolder() : new File("."),
                        mapper,
                        migrations,
                        yaml,
                        this.logger,
                        this::runRebind);
        // The watcher runs on the shared scheduler thread rather than owning its own.
        this.configWatcher = new ConfigWatcher(configBinder, scheduler, this.logger);
    }

    /** Creates (once) the repository for an entity class against the given storage. */
    public <T, ID> Repository<T, ID> repository(Class<T> type, StorageConfig config) {
        return repository(type, config, RepositoryOptions.defaults());
    }

    /**
     * Synchronized so two threads asking for the same class cannot both build and start a backend;
     * the cast is sound because each entry is stored under the class it was built for.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T, ID> Repository<T, ID> repository(
            Class<T> type, StorageConfig config, RepositoryOptions options) {
        // A class gets only one repository: a later call returns the existing one, and its config
        // and options arguments are ignored.
        Repository<?, ?> existing = repositories.get(type);
        if (existing != null) {
            return (Repository<T, ID>) existing;
        }
        EntityMetamodel<T> metamodel =
                EntityMetamodel.build(type, EntityMetamodel.Mode.ENTITY);
        StorageBackend backend = createBackend(config);
        // The backend is initialised before switch detection because any auto-migration saves
        // records into it.
        backend.init(contextFor(metamodel));
        detectBackendSwitch(metamodel, backend, config);
        // The lock manager comes after the backend because the SQL and Mongo variants reuse the
        // backend's pool or client.
        LockManager locks = createLockManager(config, backend);
        // Each entity gets its own journal directory, for example data-journal/<entityName> under
        // the data folder.
        File journalDir = new File(dataFolder(), "data-journal/" + metamodel.getEntityName());
        Repository<T, ID> repository =
                new Repository<>(
                        metamodel,
                        mapper,
                        backend,
                        migrations.chain(type),
                        options,
                        locks,
                        journalDir,
                        logger,
                        io,
                        scheduler,
                        plugin);
        // The repository is registered only after start() returns, so a failed start leaves both
        // maps unchanged.
        repository.start();
        repositories.put(type, repository);
        backends.put(type, backend);
        return repository;
    }

    /** Returns the bound config object of the given type and makes sure its file is watched. */
    public <C> C getConfigObject(Class<C> configClass) {
        // Starting the watcher and refreshing its registrations after binding lets a config class
        // bound for the first time have its file watched too.
        C instance = configBinder.getConfigObject(configClass);
        configWatcher.start();
        configWatcher.refreshRegistrations();
        return instance;
    }

    /** Saves a config object's current field values. */
    public <C> void saveConfigObject(C instance) {
        configBinder.saveConfigObject(instance);
    }

    /** Reloads the config object of the given type. */
    public void reloadConfigObject(Class<?> configClass) {
        configBinder.reloadConfigObject(configClass);
    }

    /** The migration chain for an entity or config class. */
    public MigrationChain migrations(Class<?> type) {
        return migrations.chain(type);
    }

    public void registerConverter(TypeConverter<?> converter) {
        registry.register(converter);
    }

    /**
     * Copies every record from another storage into the backend of the repository for
     * {@code entityClass}, skipping keys the target already has. The repository must already
     * exist. Returns the number of imported records.
     */
    public <T> int importFrom(Class<T> entityClass, StorageConfig from) {
        // Only a backend already created by repository() can be a target, so the import runs
        // against the same storage the repository uses.
        StorageBackend target = backends.get(entityClass);
        if (target == null) {
            throw new IllegalStateException(
                    "Create the repository for "
                            + entityClass.getSimpleName()
                            + " before importing into it");
        }
        EntityMetamodel<T> metamodel =
                EntityMetamodel.build(entityClass, EntityMetamodel.Mode.ENTITY);
        // The source backend is built fresh with the same field layout and is always closed
        // afterwards; the target is left open because the repository still owns it.
        StorageBackend source = createBackend(from);
        source.init(contextFor(metamodel));
        try {
            return copyRecords(source, target, metamodel.getEntityName());
        } finally {
            source.close();
        }
    }

    /**
     * Imports records from a legacy YAML section (each child section is one record).
     * Existing records are NOT overwritten.
     */
    public <T> int importLegacy(Class<T> entityClass, ConfigurationSection legacyRoot) {
        StorageBackend target = backends.get(entityClass);
        if (target == null) {
            throw new IllegalStateException(
                    "Create the repository for "
                            + entityClass.getSimpleName()
                            + " before importing into it");
        }
        LegacyImporter importer = new LegacyImporter(mapper);
        int imported = 0;
        // Only direct children are read; a child that is a plain value rather than a section is
        // skipped, as is any key the backend already holds.
        for (String key : legacyRoot.getKeys(false)) {
            ConfigurationSection section = legacyRoot.getConfigurationSection(key);
            if (section == null) {
                continue;
            }
            if (target.load(key) != null) {
                continue;
            }
            // Records are converted and saved straight into the backend, so they bypass the
            // repository itself.
            target.save(key, importer.convert(section));
            imported++;
        }
        logger.accept("Imported " + imported + " legacy record(s) into " + entityClass.getSimpleName());
        return imported;
    }

    public void shutdown() {
        // Makes shutdown idempotent; a second call does nothing.
        if (closed) {
            return;
        }
        closed = true;
        for (Repository<?, ?> repository : repositories.values()) {
            // Each repository is closed in its own try so one failing close is logged and the rest
            // still close.
            try {
                repository.close();
            } catch (RuntimeException e) {
                logger.accept("Repository close failed: " + e.getMessage());
            }
        }
        configWatcher.close();
        // Executors are stopped last; shutdown() lets tasks already submitted run but accepts no
        // new ones.
        scheduler.shutdown();
        io.shutdown();
    }

    private StorageBackend createBackend(StorageConfig config) {
        switch (config.getType()) {
            case YAML_PER_RECORD:
                return new YamlPerRecordBackend(config.getDirectory(), yaml);
            case YAML_SINGLE_FILE:
                return new YamlSingleFileBackend(config.getDirectory(), yaml);
            case MYSQL:
                // The provider may be null, meaning the MySQL backend is given no shared pool.
                return new MySqlBackend(config, sharedSqlProvider(config));
            case MONGO:
                return new MongoBackend(config);
            default:
                // Any storage type without a case here is rejected instead of silently defaulting.
                throw new IllegalArgumentException("Unhandled storage type " + config.getType());
        }
    }

    /**
     * MySQL pool sharing: the first plugin with a given host/port/database/user publishes its
     * pool as a {@link DataSource} service, and later plugins with the same settings borrow it.
     * Without a plugin context, or on any failure, returns null (a private pool is used).
     */
    private ConnectionProvider sharedSqlProvider(StorageConfig config) {
        if (plugin == null) {
            return null;
        }
        // The namespace is a hash of host, port, database and user, so two configs share a pool
        // only when all four match; for host db, port 3306, database game and user mc the hashed
        // string is db:3306/game:mc.
        String namespace =
                sha256Short(
                        config.getHost()
                                + ":"
                                + config.getPort()
                                + "/"
                                + config.getDatabase()
                                + ":"
                                + config.getUsername());
        try {
            org.bukkit.plugin.ServicesManager services = plugin.getServer().getServicesManager();
            for (RegisteredServiceProvider<DataSource> registration :
                    services.getRegistrations(DataSource.class)) {
                DataSource candidate = registration.getProvider();
                // A registered DataSource is taken as a match only if its string form equals
                // mlib-pool: followed by the namespace, so unrelated DataSource services are
                // passed over.
                if (("mlib-pool:" + namespace).equals(String.valueOf(candidate))) {
                    logger.accept(
                            "Sharing MySQL pool "
                                    + namespace
                                    + " owned by "
                                    + registration.getPlugin().getName());
                    return new DataSourceConnectionProvider(candidate);
                }
            }
            MiniPool pool =
                    new MiniPool(
                            "jdbc:mysql://"
                                    + config.getHost()
                                    + ":"
                                    + config.getPort()
                                    + "/"
                                    + config.getDatabase()
                                    + "?characterEncoding=utf8&serverTimezone=UTC",
                            config.getUsername(),
                            config.getPassword(),
                            config.getPoolSize());
            // The same pool is returned to this plugin and also published under the namespace, so
            // later plugins with matching settings find it in the loop above.
            MiniPoolDataSource published = new MiniPoolDataSource(pool, namespace);
            services.register(
                    DataSource.class, published, plugin, ServicePriority.Normal);
            logger.accept("Published shared MySQL pool " + namespace + " to the ServicesManager");
            return pool;
        } catch (Throwable t) {
            // every failure degrades to a private pool - sharing must never break boot
            logger.accept("Pool sharing unavailable (" + t.getMessage() + ") - using a private pool");
            return null;
        }
    }

    private LockManager createLockManager(StorageConfig config, StorageBackend backend) {
        // Redis leases when configured and reachable, otherwise the backend's own leases
        if (config.hasRedis()) {
            try {
                LockManager redis =
                        new RedisLockManager(
                                config.getRedisHost(), config.getRedisPort(), config.getRedisPassword());
                logger.accept("Using Redis lease locks (" + config.getRedisHost() + ")");
                return redis;
            } catch (Throwable t) {
                logger.accept(
                        "Redis configured but unavailable ("
                                + t.getMessage()
                                + ") - falling back to backend-native leases");
            }
        }
        // SQL and Mongo leases reuse the backend's own connection, while YAML backends and any
        // other type get a local lock manager.
        if (backend instanceof MySqlBackend) {
            return new SqlLockManager(((MySqlBackend) backend).getPool());
        }
        if (backend instanceof MongoBackend) {
            MongoBackend mongo = (MongoBackend) backend;
            return new MongoLockManager(mongo.getClient(), mongo.getDatabaseName());
        }
        return new LocalLockManager();
    }

    /**
     * Returns the first 12 bytes of the SHA-256 digest as 24 lowercase hex characters, two per
     * byte.
     */
    private static String sha256Short(String value) {
        try {
            MessageDigest digest =
                    MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(24);
            for (int i = 0; i < 12; i++) {
                hex.append(String.format("%02x", hash[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 must be present in every Java runtime, so this is turned into an unchecked
            // exception instead of a checked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only queryable fields are passed to the backend as scalar fields, each with its storage
     * name, kind and index flag.
     */
    private <T> BackendContext contextFor(EntityMetamodel<T> metamodel) {
        List<BackendContext.ScalarField> scalars = new ArrayList<>();
        for (FieldModel field : metamodel.getFields()) {
            if (field.isQueryable()) {
                scalars.add(
                        new BackendContext.ScalarField(
                                field.getStorageName(), field.getScalarKind(), field.isIndexed()));
            }
        }
        // The id column name falls back to id when the metamodel has no id field.
        return new BackendContext(
                metamodel.getEntityName(),
                metamodel.getIdField() != null ? metamodel.getIdField().getStorageName() : "id",
                scalars,
                dataFolder(),
                logger);
    }

    /**
     * Backend-switch detection via the per-entity fingerprint marker. On mismatch, a previous
     * YAML backend is copied into the new one; a previous backend that needs credentials only
     * gets a log message pointing to {@code importFrom}. The new fingerprint is always written
     * afterwards.
     */
    private <T> void detectBackendSwitch(
            EntityMetamodel<T> metamodel, StorageBackend backend, StorageConfig config) {
        // Each entity has its own marker, data-meta/<entityName>.fingerprint; on first run there
        // is no marker, so no migration happens and the current fingerprint is simply written.
        File marker = new File(dataFolder(), "data-meta/" + metamodel.getEntityName() + ".fingerprint");
        String current = backend.fingerprint();
        String previous = marker.exists() ? AtomicFiles.readString(marker).trim() : null;
        if (previous != null && !previous.equals(current)) {
            logger.accept(
                    "Storage backend for "
                            + metamodel.getEntityName()
                            + " changed: "
                            + previous
                            + " -> "
                            + current);
            // The previous backend can only be rebuilt from its fingerprint when it was YAML; a
            // SQL or Mongo fingerprint yields null and goes to the manual path.
            StorageBackend old = reconstructYamlBackend(previous);
            if (old != null) {
                old.init(contextFor(metamodel));
                try {
                    // Records already in the new backend are kept, and the old YAML data is read
                    // but never changed.
                    int copied = copyRecords(old, backend, metamodel.getEntityName());
                    logger.accept(
                            "Auto-migrated "
                                    + copied
                                    + " record(s) of "
                                    + metamodel.getEntityName()
                                    + " - old data left untouched as backup");
                } finally {
                    old.close();
                }
            } else {
                logger.accept(
                        "Previous backend needs credentials to read - run "
                                + "lib.data().importFrom("
                                + metamodel.getType().getSimpleName()
                                + ".class, <old StorageConfig>) to migrate; "
                                + "new backend starts from whatever it already contains");
            }
        }
        // The marker is rewritten even when nothing could be copied, so a switch is reported only
        // once.
        AtomicFiles.write(marker, current.getBytes(StandardCharsets.UTF_8));
    }

    private StorageBackend reconstructYamlBackend(String fingerprint) {
        // The directory is whatever follows the prefix; for example yaml-single:data/users
        // rebuilds a single-file backend over data/users.
        if (fingerprint.startsWith("yaml-per-record:")) {
            return new YamlPerRecordBackend(new File(fingerprint.substring("yaml-per-record:".length())), yaml);
        }
        if (fingerprint.startsWith("yaml-single:")) {
            return new YamlSingleFileBackend(new File(fingerprint.substring("yaml-single:".length())), yaml);
        }
        return null;
    }

    /** Copies records missing from the target; existing target records are kept. */
    private static int copyRecords(StorageBackend from, StorageBackend to, String entityName) {
        int copied = 0;
        // loadAll reads every source record at once. For example, with source keys a, b and c and
        // a target already holding b, only a and c are saved and 2 is returned.
        for (Map.Entry<String, Node> entry : from.loadAll().entrySet()) {
            if (to.load(entry.getKey()) != null) {
                continue;
            }
            to.save(entry.getKey(), entry.getValue());
            copied++;
        }
        return copied;
    }

    private File dataFolder() {
        // Without a plugin, relative paths resolve against the process working directory.
        return plugin != null ? plugin.getDataFolder() : new File(".");
    }

    private void runRebind(Runnable task) {
        // A rebind requested from a background thread, such as the watcher's scheduler thread, is
        // moved to the server main thread while the plugin is enabled. Otherwise, including
        // without a plugin, it runs at once on the calling thread.
        if (plugin != null && plugin.isEnabled() && !Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, task);
        } else {
            task.run();
        }
    }

    /**
     * Each factory has its own counter, so thread names are numbered from 1 per pool, as in
     * MLib-Data-Scheduler-1.
     */
    private static ThreadFactory namedThreads(String base) {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, base + "-" + counter.incrementAndGet());
            // Daemon threads do not keep the JVM alive if shutdown() is never called.
            thread.setDaemon(true);
            return thread;
        };
    }
}
