package raltetia.AntiCaps.mlib.data.config;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.io.AtomicFiles;
import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.meta.EntityMetamodel;
import raltetia.AntiCaps.mlib.data.meta.FieldModel;
import raltetia.AntiCaps.mlib.data.migrate.MigrationChain;
import raltetia.AntiCaps.mlib.data.migrate.MigrationRegistry;
import raltetia.AntiCaps.mlib.data.yaml.YamlPort;

/**
 * The config-object registry and write path. {@link #getConfigObject(Class)}
 * loads or creates a config object's YAML file; {@link #saveConfigObject}
 * rewrites it with field comments. Unknown keys survive round-trips; a failed
 * re-bind keeps the last-good values live. This class also runs the
 * {@code @OnReload} hooks and skips change events caused by its own writes,
 * using the hash of the last written document.
 */
public class ConfigBinder {

	private final File dataFolder;
	private final DataMapper mapper;
	private final MigrationRegistry migrations;
	private final YamlPort yaml;
	private final Consumer<String> logger;
	// Where re-binds and their @OnReload hooks run; defaults to the calling
	// thread.
	private final Consumer<Runnable> rebindExecutor;

	// One bound config class.
	public static final class Handle<C> {
		final EntityMetamodel<C> metamodel;
		final C instance;
		final File file;
		// Keys the model doesn't know, kept so a save can merge them back.
		volatile Map<String, Node> unknownKeys = new LinkedHashMap<>();
		// SHA-256 of the text our last write put on disk, or of the last edit
		// seen. A change event with the same content skips the bind.
		volatile String lastWrittenHash = "";

		Handle(EntityMetamodel<C> metamodel, C instance, File file) {
			this.metamodel = metamodel;
			this.instance = instance;
			this.file = file;
		}
	}

	private final Map<Class<?>, Handle<?>> handles = new ConcurrentHashMap<>();

	public ConfigBinder(File dataFolder, DataMapper mapper, MigrationRegistry migrations,
			YamlPort yaml, Consumer<String> logger, Consumer<Runnable> rebindExecutor) {
		this.dataFolder = dataFolder;
		this.mapper = mapper;
		this.migrations = migrations;
		this.yaml = yaml;
		this.logger = logger;
		this.rebindExecutor = rebindExecutor != null ? rebindExecutor : Runnable::run;
	}

	/**
	 * Returns the live instance for this config class, loading it from disk on
	 * first call. Migrations run; unknown keys are preserved; the file is then
	 * rewritten.
	 *
	 * <p>First loads throw on invalid config: there is no prior good state to
	 * fall back to. Re-binds after that never do (see {@link #reloadConfigObject}
	 * and {@link #onFileChanged}).
	 */
	@SuppressWarnings("unchecked")
	public <C> C getConfigObject(Class<C> type) {
		Handle<C> handle = (Handle<C>) handles.get(type);
		if (handle != null) return handle.instance;
		synchronized (this) {
			handle = (Handle<C>) handles.get(type);
			if (handle != null) return handle.instance;
			EntityMetamodel<C> metamodel = EntityMetamodel.build(type, EntityMetamodel.Mode.CONFIG);
			C instance = metamodel.newInstance();
			File file = new File(dataFolder, metamodel.getConfigFile());
			handle = new Handle<>(metamodel, instance, file);
			if (file.exists()) bindFromDisk(handle, true);
			persist(handle); // write back
			runReloadHooks(handle);
			handles.put(type, handle);
			return handle.instance;
		}
	}

	/** Rewrites the file from the instance, keeping comments and unknown keys. */
	public <C> void saveConfigObject(C configObject) {
		Handle<?> handle = handles.get(configObject.getClass());
		if (handle == null)
			throw new IllegalStateException(configObject.getClass().getSimpleName()
					+ " was never loaded via getConfigObject()");
		persist(handle);
	}

	/**
	 * Re-binds the whole file on the rebind executor. On failure the old values
	 * stay live.
	 */
	public void reloadConfigObject(Class<?> type) {
		Handle<?> handle = handles.get(type);
		if (handle == null)
			throw new IllegalStateException(type.getSimpleName()
					+ " was never loaded via getConfigObject()");
		rebindExecutor.accept(() -> {
			if (bindFromDisk(handle, false)) runReloadHooks(handle);
		});
	}

	/**
	 * Called by the watcher. Re-binds the matching file, but only if its content
	 * hash differs from our own last write and the last edit seen.
	 */
	public void onFileChanged(File changed) {
		for (Handle<?> handle : handles.values()) {
			if (!handle.file.getAbsoluteFile().equals(changed.getAbsoluteFile())) continue;
			if (!changed.exists()) return; // delete/rename-away is not an edit
			String hash = sha256(AtomicFiles.readString(changed).getBytes(StandardCharsets.UTF_8));
			if (hash.equals(handle.lastWrittenHash)) return; // our own write: stand down
			handle.lastWrittenHash = hash; // so a revert to our last write is an edit again
			rebindExecutor.accept(() -> {
				if (bindFromDisk(handle, false)) {
					runReloadHooks(handle);
					logger.accept("Hot-reloaded " + handle.metamodel.getConfigFile());
				}
			});
			return;
		}
	}

	/** Files currently bound - the watcher's registration set. */
	public List<File> boundFiles() {
		List<File> out = new ArrayList<>();
		for (Handle<?> handle : handles.values()) out.add(handle.file);
		return out;
	}

	// Bind file into handle, migrating if needed. On failure an initial load
	// throws; later loads log and return false.
	private <C> boolean bindFromDisk(Handle<C> handle, boolean initial) {
		try {
			Node doc = yaml.parse(AtomicFiles.readString(handle.file));
			int stored = handle.metamodel.readStoredVersion(doc);
			MigrationChain chain = migrations.chain(handle.metamodel.getType());
			Node migrated = chain.migrate(doc, stored, handle.metamodel.getSchemaVersion(),
					handle.metamodel.getConfigFile());
			handle.metamodel.bind(migrated, handle.metamodel.newInstance(), mapper); // a bad value fails here, not half-way into the live instance
			handle.unknownKeys = handle.metamodel.bind(migrated, handle.instance, mapper);
			return true;
		} catch (RuntimeException e) {
			String message = "Config " + handle.metamodel.getConfigFile()
					+ " is invalid (" + e.getMessage() + ")";
			if (initial) {
				// There is no last-good state to fall back to yet.
				throw new MappingException(message, e);
			}
			logger.accept(message + " - keeping last-good values live");
			return false;
		}
	}

	// Full rewrite with comments; the hash is recorded before writing so the
	// watcher can recognise our own save.
	private void persist(Handle<?> handle) {
		Node doc = documentOf(handle);
		String emitted = yaml.emit(doc, commentSource(handle.metamodel));
		handle.lastWrittenHash = sha256(emitted.getBytes(StandardCharsets.UTF_8));
		AtomicFiles.writeString(handle.file, emitted);
	}

	private <C> Node documentOf(Handle<C> handle) {
		Node doc = handle.metamodel.toNode(handle.instance, mapper);
		// Re-merge the unknown keys toNode doesn't produce; typed fields win.
		Map<String, Node> unknown = handle.unknownKeys;
		if (unknown != null && !unknown.isEmpty()) {
			LinkedHashMap<String, Node> merged = new LinkedHashMap<>(doc.asMap());
			for (Map.Entry<String, Node> extra : unknown.entrySet()) {
				merged.putIfAbsent(extra.getKey(), extra.getValue());
			}
			return Node.map(merged);

		}
		return doc;
	}

	// A throwing hook gets logged and skipped; the remaining hooks still run.
	private void runReloadHooks(Handle<?> handle) {
		for (Method hook : handle.metamodel.getReloadHooks()) {
			try {
				hook.invoke(handle.instance);
			} catch (ReflectiveOperationException e) {
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				logger.accept("@OnReload " + hook.getName() + " threw: " + cause);
			}
		}
	}

	// Field comments keyed by dotted path, including nested sections.
	private YamlPort.CommentSource commentSource(EntityMetamodel<?> metamodel) {
		Map<String, String[]> byPath = new LinkedHashMap<>();
		collectComments(metamodel, "", byPath, 0);
		return path -> byPath.getOrDefault(path, new String[0]);
	}

	private void collectComments(EntityMetamodel<?> metamodel, String prefix,
			Map<String, String[]> byPath, int depth) {
		if (depth > 8) return; // cycle guard
		for (FieldModel field : metamodel.getFields()) {
			String path = prefix.isEmpty() ? field.getStorageName()
					: prefix + "." + field.getStorageName();
			if (field.getComments().length > 0) byPath.put(path, field.getComments());
			Class<?> fieldType = field.getField().getType();
			if (isNestedSection(fieldType)) {
				try {
					collectComments(mapper.pojoModel(fieldType), path, byPath, depth + 1);
				} catch (RuntimeException ignored) {
				}
			}
		}
	}

	private boolean isNestedSection(Class<?> type) {
		return !type.isPrimitive() && !type.isEnum() && !type.isArray()
				&& !type.getName().startsWith("java.")
				&& !type.getName().startsWith("org.bukkit.")
				&& !type.getName().startsWith("com.mojang.")
				&& !mapper.getRegistry().has(type);
	}

	private static String sha256(byte[] bytes) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(bytes);
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 unavailable", e);
		}
	}
}
