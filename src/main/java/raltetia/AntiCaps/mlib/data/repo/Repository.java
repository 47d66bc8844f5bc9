package raltetia.AntiCaps.mlib.data.repo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.io.AtomicFiles;
import raltetia.AntiCaps.mlib.data.ir.BinaryDocCodec;
import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.meta.EntityMetamodel;
import raltetia.AntiCaps.mlib.data.migrate.MigrationChain;
import raltetia.AntiCaps.mlib.data.query.QuerySpec;
import raltetia.AntiCaps.mlib.data.storage.StorageBackend;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A managed entity repository with an in-memory cache, a write-behind flusher
 * and a write-ahead journal for writes the backend cannot take yet.
 *
 * <h3>Cache modes</h3>
 * <ul>
 * <li>{@code cacheAll} - loaded wholesale at {@link #start()}.</li>
 * <li>{@code playerBound} - records load on pre-login and are flushed and
 * dropped after quit. Requires a {@code @Id UUID}.</li>
 * <li>{@code none} - nothing cached between calls; the sync read surface is
 * disabled (throws {@link IllegalStateException}).</li>
 * </ul>
 *
 * <h3>Unknown fields</h3>
 * Unmapped keys found on a record at load time are retained on the cache entry
 * and re-merged into the document on save via a put-if-absent merge - so the
 * entity's fields always win.
 *
 * <p>Documents that fail to migrate or bind are quarantined to disk instead of
 * failing the load.
 */
public class Repository<T, ID> {

    private final EntityMetamodel<T> metamodel;
    private final DataMapper mapper;
    private final StorageBackend backend;
    private final MigrationChain migrations;
    private final RepositoryOptions options;
    private final LockManager lockManager;
    private final WalJournal journal;
    private final Consumer<String> logger;

    // Shared pools. IO runs all backend work; the scheduler only fires the flush
    // cadence and delayed quit flushes. Not shut down by this repository.
    private final ExecutorService io;
    private final ScheduledExecutorService scheduler;

    private final JavaPlugin plugin;

    /** One hot record. */
    private static final class CacheEntry<T> {

        volatile T value;
        volatile Map<String, Node> unknownKeys;
        /** Guards serialization of this entry during a flush. */
        final Object flushLock = new Object();

        CacheEntry(T value, Map<String, Node> unknownKeys) {
            this.value = value;
            this.unknownKeys = unknownKeys;
        }

    }

    private final ConcurrentHashMap<String, CacheEntry<T>> cache = new ConcurrentHashMap<>();
    private final Set<String> dirty = ConcurrentHashMap.newKeySet();
    private final Set<String> tombstones = ConcurrentHashMap.newKeySet();
    private final CompletableFuture<Void> ready = new CompletableFuture<>();

    private ScheduledFuture<?> flusherTask;
    private volatile boolean closed;

    public Repository(EntityMetamodel<T> metamodel, DataMapper mapper, StorageBackend backend,
            MigrationChain migrations, RepositoryOptions options, LockManager lockManager, File journalDir,
            Consumer<String> logger, ExecutorService io, ScheduledExecutorService scheduler, JavaPlugin plugin) {
        this.metamodel = metamodel;
        this.mapper = mapper;
        this.backend = backend;
        this.migrations = migrations;
        this.options = options;
        this.lockManager = lockManager;
        this.journal = new WalJournal(journalDir, logger);
        this.logger = logger;
        this.io = io;
        this.scheduler = scheduler;
        this.plugin = plugin;

        if (options.getCache().getMode() == CachePolicy.Mode.PLAYER_BOUND) {
            Class<?> idType = metamodel.getIdField().getField().getType();

            if (idType != UUID.class)
                throw new MappingException("playerBound() cache requires a UUID @Id - " + metamodel.getType().getSimpleName() + " uses " + idType.getSimpleName());
        }
    }

    /**
     * Start the repository: replay pending journal entries, warm the cache (for
     * {@code cacheAll}), register player hooks, and start the write-behind flusher.
     * {@link #ready()} completes when a {@code cacheAll} warm-up finishes
     * (immediately for other policies).
     */
    public void start() {
        // Drain anything a previous run left in the journal before reading the backend.
        // A failure here is only logged; the flusher retries the replay later.
        try {
            journal.replayPending(backend);
        } catch (RuntimeException e) {
            logger.accept("Startup WAL replay deferred (backend unreachable?): " + e.getMessage());
        }

        if (options.getCache().getMode() == CachePolicy.Mode.ALL)
            io.submit(() -> {
                try {
                    Map<String, Node> all = backend.loadAll();
                    journal.overlay(all);

                    for (Map.Entry<String, Node> entry : all.entrySet())
                        bindIntoCache(entry.getKey(), entry.getValue());

                    ready.complete(null);
                } catch (Throwable t) {
                    ready.completeExceptionally(t);
                    logger.accept("cacheAll load failed for " + name() + ": " + t.getMessage());
                }
            });
        else
            ready.complete(null);

        if (options.getCache().getMode() == CachePolicy.Mode.PLAYER_BOUND && plugin != null)
            plugin.getServer().getPluginManager().registerEvents(new PlayerBoundListener(), plugin);

        long interval = Math.max(250, options.getWriteBehindMillis());
        this.flusherTask = scheduler.scheduleAtFixedRate(this::flushTick, interval, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * @return completes once the startup warm-up finished (immediately for
     *         policies other than {@code cacheAll}).
     */
    public CompletableFuture<Void> ready() {
        return ready;
    }

    // ----- Sync read surface (ALL/PLAYER_BOUND modes only) -----

    /** Read from the in-memory cache, never IO. */
    public Optional<T> findCached(ID id) {
        requireSyncSurface();
        CacheEntry<T> entry = cache.get(canonical(id));
        return entry == null ? Optional.empty() : Optional.ofNullable(entry.value);
    }

    /** Snapshot of every cached record, never IO. */
    public List<T> cached() {
        requireSyncSurface();
        List<T> out = new ArrayList<>(cache.size());

        for (CacheEntry<T> entry : cache.values())
            if (entry.value != null)
                out.add(entry.value);

        return Collections.unmodifiableList(out);
    }

    // ----- Sync write surface -----

    /**
     * Update the cache and mark the record dirty. Returns immediately; the flusher
     * persists it on its next pass.
     */
    public void save(T entity) {
        String key = canonicalObject(metamodel.getId(entity));

        // Under the map's lock for the key, so a findById can't put its older backend copy in
        // place of this entry before the key is marked dirty.
        cache.compute(key, (k, existing) -> {
            if (existing != null)
                existing.value = entity;
            else
                existing = new CacheEntry<>(entity, new LinkedHashMap<>());

            tombstones.remove(key);
            dirty.add(key);
            return existing;
        });
    }

    /**
     * Remove the cache entry and mark the key for deletion; the flusher deletes
     * it from the backend on its next pass.
     */
    public void delete(ID id) {
        String key = canonical(id);
        // Under the map's lock for the key, like save, so a read that binds the key sees the
        // removal and the delete marks together and can't bring the record back.
        cache.compute(key, (k, existing) -> {
            tombstones.add(key);
            dirty.add(key);
            return null;
        });
    }

    // ----- Async read surface -----

    /** Backend-authoritative lookup. Pending local writes for the key are flushed first. */
    public CompletableFuture<Optional<T>> findById(ID id) {
        String key = canonical(id);

        return CompletableFuture.supplyAsync(() -> {
            // Same-manager read-your-writes for backend-authoritative reads.
            flushKey(key);

            // Journaled writes the backend has not taken yet are applied over the backend copy.
            Node doc = journal.patched(key, backend);

            if (doc == null)
                return Optional.empty();

            CacheEntry<T> entry = bindEntry(key, doc);
            if (entry == null)
                return Optional.empty(); // quarantined

            // A save or delete made since the flush above keeps its newer cache state.
            if (options.getCache().getMode() != CachePolicy.Mode.NONE)
                cache.compute(key, (k, held) -> dirty.contains(k) ? held : entry);

            return Optional.ofNullable(entry.value);
        }, io);
    }

    /**
     * @return all records in the backend, with pending journal entries applied.
     */
    public CompletableFuture<List<T>> findAll() {
        return CompletableFuture.supplyAsync(() -> {
            flushAllDirty();

            Map<String, Node> all = backend.loadAll();
            journal.overlay(all);

            List<T> out = new ArrayList<>(all.size());

            for (Map.Entry<String, Node> entry : all.entrySet()) {
                CacheEntry<T> bound = bindEntry(entry.getKey(), entry.getValue());
                if (bound != null && bound.value != null)
                    out.add(bound.value);
            }

            return out;
        }, io);
    }

    // ----- Query execution -----

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this, metamodel, mapper);
    }

    CompletableFuture<List<T>> executeQuery(QuerySpec spec) {
        return CompletableFuture.supplyAsync(() -> {
            flushAllDirty();

            List<T> out = new ArrayList<>();

            for (Map.Entry<String, Node> entry : backend.query(spec)) {
                CacheEntry<T> bound = bindEntry(entry.getKey(), entry.getValue());
                if (bound != null && bound.value != null)
                    out.add(bound.value);
            }

            return out;
        }, io);
    }

    CompletableFuture<Long> executeCount(QuerySpec spec) {
        return CompletableFuture.supplyAsync(() -> {
            flushAllDirty();
            return (long) backend.query(spec).size();
        }, io);
    }

    // ----- Atomic read-modify-write -----

    /**
     * Atomic read-modify-write under a {@link DataLock}. Flushes pending local
     * writes, re-reads the record (cache is not trusted here), applies the
     * mutation, saves, updates the cache; returns the new value. A missing record
     * is created with the given id.
     */
    public CompletableFuture<T> updateAtomic(ID id, Consumer<T> mutation) {
        String key = canonical(id);

        return CompletableFuture.supplyAsync(() -> {
            try (DataLock ignored = lockManager.acquire(lockKey(key), options.getLockTtlMillis(),
                    options.getLockTimeoutMillis())) {
                flushKey(key);

                // A pending earlier write must be visible to this read-modify-write -
                // otherwise the mutation starts from a pre-edit snapshot and the
                // eventually persisted write silently rolls back the first change.
                Node fresh = journal.patched(key, backend);
                CacheEntry<T> entry = fresh != null ? bindEntry(key, fresh) : null;

                if (entry == null) {
                    T created = metamodel.newInstance();
                    metamodel.setId(created, id);

                    entry = new CacheEntry<>(created, new LinkedHashMap<>());
                }

                mutation.accept(entry.value);

                Node doc = serializeEntry(entry);

                // Same store-down discipline as flushKey: a mutation the store cannot take yet is
                // journaled instead of blowing up the caller.
                try {
                    backend.save(key, doc);
                } catch (RuntimeException e) {
                    journal.append(key, doc);
                }

                if (options.getCache().getMode() != CachePolicy.Mode.NONE)
                    cache.put(key, entry);

                // A fresh mutation supersedes any pending delete of this key.
                tombstones.remove(key);

                return entry.value;
            }
        }, io);
    }

    /**
     * Manually acquire a lock on a record (held until closed) - for multi-step
     * operations wider than a single {@link #updateAtomic(Object, java.util.function.Consumer)}.
     *
     * @throws LockManager.LockTimeoutException if the lease cannot be acquired in time
     */
    public DataLock lock(ID id, long timeoutMillis) {
        return lockManager.acquire(lockKey(canonical(id)), options.getLockTtlMillis(), timeoutMillis);
    }

    /** Force a write-behind flush of all dirty records. */
    public void flush() {
        flushAllDirty();
    }

    /** One flusher pass: flush dirty records, then drain any pending journal entries. */
    private void flushTick() {
        try {
            flushAllDirty();

            if (journal.hasPending())
                journal.replayPending(backend);
        } catch (Throwable t) {
            logger.accept("Flusher tick failed for " + name() + ": " + t.getMessage());
        }
    }

    private void flushAllDirty() {
        for (String key : new ArrayList<>(dirty))
            flushKey(key);
    }

    private void flushKey(String key) {
        if (journal.hasPending()) // older journaled writes reach the backend before newer ones
            journal.replayPending(backend);

        if (!dirty.remove(key))
            return;

        if (tombstones.contains(key)) {
            try {
                backend.delete(key);
            } catch (RuntimeException e) {
                // Same store-down discipline as saves: the pending delete is journaled
                // as a null document for a later replay.
                journal.append(key, null);
            }

            if (ready.isDone()) // the warm-up must not bring the deleted key back
                tombstones.remove(key);
            return;
        }

        CacheEntry<T> entry = cache.get(key);

        if (entry == null || entry.value == null)
            return;

        Node doc;
        synchronized (entry.flushLock) {
            doc = serializeEntry(entry);
        }

        // Backend unreachable: journal the write instead of losing it.
        try {
            backend.save(key, doc);
        } catch (RuntimeException e) {
            journal.append(key, doc);
        }
    }

    /**
     * Cancel the flusher, flush dirty records, try to drain the journal and close
     * the backend. Only the first call has an effect.
     */
    public void close() {
        if (closed)
            return;

        closed = true;

        if (flusherTask != null)
            flusherTask.cancel(false);

        flushAllDirty();

        if (journal.hasPending())
            try {
                journal.replayPending(backend);
            } catch (RuntimeException e) {
                logger.accept("Journal still pending at close for " + name() + " - it will replay on next startup");
            }

        backend.close();
        lockManager.close();
    }

    // ----- Internals -----

    private Node serializeEntry(CacheEntry<T> entry) {
        Node doc = metamodel.toNode(entry.value, mapper);

        // Unknown keys are re-merged only for keys the entity did NOT produce - the
        // entity's own fields always win.
        Map<String, Node> unknown = entry.unknownKeys;
        if (unknown != null && !unknown.isEmpty()) {
            LinkedHashMap<String, Node> merged = new LinkedHashMap<>(doc.asMap());

            for (Map.Entry<String, Node> extra : unknown.entrySet())
                merged.putIfAbsent(extra.getKey(), extra.getValue());

            return Node.map(merged);
        }

        return doc;
    }

    /**
     * Migrate + bind a document and put it in the cache (best-effort; bad docs are
     * skipped). An entry the cache already holds, or a key deleted since, is left alone.
     */
    private void bindIntoCache(String key, Node doc) {
        CacheEntry<T> entry = bindEntry(key, doc);
        if (entry != null)
            cache.compute(key, (k, held) -> held != null || tombstones.contains(k) ? held : entry);
    }

    /**
     * Migrate + bind a document. On failure the raw document is quarantined and
     * {@code null} is returned - one corrupt record must never brick the server.
     */
    private CacheEntry<T> bindEntry(String key, Node doc) {
        try {
            int stored = metamodel.readStoredVersion(doc);
            Node migrated = migrations.migrate(doc, stored, metamodel.getSchemaVersion(), name() + "[" + key + "]");

            T instance = metamodel.newInstance();
            Map<String, Node> unknown = metamodel.bind(migrated, instance, mapper);
            metamodel.setId(instance, parseId(key));

            return new CacheEntry<>(instance, unknown);
        } catch (RuntimeException e) {
            quarantine(key, doc, e);
            return null;
        }
    }

    /**
     * Preserve a document that will not bind - best-effort: a failure while
     * quarantining is only logged and the record is left in the backend.
     */
    private void quarantine(String key, Node doc, RuntimeException cause) {
        try {
            File dir = new File(dataFolder(), "data-quarantine/" + name());
            File target = new File(dir, AtomicFiles.fileSafe(key) + "-" + System.currentTimeMillis() + ".mdoc");
            AtomicFiles.write(target, BinaryDocCodec.encode(doc));

            logger.accept("QUARANTINE: record " + key + " of " + name() + " failed to bind (" + cause.getMessage() + ") - raw document preserved at " + target);
        } catch (RuntimeException e) {
            logger.accept("QUARANTINE WRITE FAILED for " + key + " of " + name() + ": " + e.getMessage()
                    + " (original bind error: " + cause.getMessage() + ") - record left in backend untouched");
        }
    }

    private File dataFolder() {
        return plugin != null ? plugin.getDataFolder() : new File(System.getProperty("java.io.tmpdir"), "mlib-data");
    }

    private String name() {
        return metamodel.getEntityName();
    }

    private String lockKey(String key) {
        return name() + ":" + key;
    }

    /** Canonical backend key for an id. */
    String canonical(ID id) {
        return canonicalObject(id);
    }

    private static String canonicalObject(Object id) {
        if (id == null)
            throw new IllegalArgumentException("null id");

        return id.toString();
    }

    @SuppressWarnings("unchecked")
    private ID parseId(String key) {
        Class<?> idType = metamodel.getIdField().getField().getType();

        if (idType == UUID.class)
            return (ID) UUID.fromString(key);
        if (idType == long.class || idType == Long.class)
            return (ID) Long.valueOf(key);

        return (ID) key;
    }

    private void requireSyncSurface() {
        if (options.getCache().getMode() == CachePolicy.Mode.NONE)
            throw new IllegalStateException("Repository " + name() + " uses CachePolicy.none() - the sync surface is disabled; use findById()/findAll()/query() (async)");
    }

    /** Pre-login load + quit flush/drop for {@code playerBound} repositories. */
    private class PlayerBoundListener implements Listener {

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onPreLogin(AsyncPlayerPreLoginEvent event) {
            String key = event.getUniqueId().toString();

            try {
                Node doc = journal.patched(key, backend);

                if (doc != null)
                    bindIntoCache(key, doc);
            } catch (RuntimeException e) {
                logger.accept("Pre-login load failed for " + key + " of " + name() + ": " + e.getMessage());
            }
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onQuit(PlayerQuitEvent event) {
            String key = event.getPlayer().getUniqueId().toString();
            long grace = options.getCache().getQuitGraceMillis();

            scheduler.schedule(() -> {
                if (closed) // the repository was closed during the grace window: it already flushed
                    return;

                // The player rejoined during the grace window: keep the hot entry.
                if (plugin != null && plugin.getServer().getPlayer(event.getPlayer().getUniqueId()) != null)
                    return;

                try {
                    flushKey(key); // own dirty changes reach the backend before eviction
                } finally {
                    cache.remove(key); // unbind even if the flush threw
                }
            }, Math.max(0, grace), TimeUnit.MILLISECONDS);
        }

    }

}
