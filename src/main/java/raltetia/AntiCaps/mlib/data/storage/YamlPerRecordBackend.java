/*
 * Keeps each record as its own YAML file, named by the fileSafe-encoded id inside a per-entity
 * subdirectory that init creates, so init must run before any other method. Reads parse one file
 * or scan every .yml file. A file that fails to parse is moved into a quarantine folder and then
 * treated as absent.
 */
package raltetia.AntiCaps.mlib.data.storage;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import raltetia.AntiCaps.mlib.data.io.AtomicFiles;
import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.yaml.YamlPort;

/**
 * One YAML file per record, under {@code <baseDir>/<entity>/<id>.yml}. Human-browsable flat-file
 * storage.
 */
public class YamlPerRecordBackend implements StorageBackend {

	private final File baseDir;
	private final YamlPort yaml;

	private File entityDir;
	private BackendContext context;

	public YamlPerRecordBackend(File baseDir, YamlPort yaml) {
		this.baseDir = baseDir;
		this.yaml = yaml;
	}

	@Override
	public void init(BackendContext context) {
		this.context = context;
		this.entityDir = new File(baseDir, context.getEntityName());
		// The second exists check covers mkdirs returning false because the directory appeared in
		// the meantime, so only a real failure throws.
		if (!this.entityDir.exists() && !this.entityDir.mkdirs() && !this.entityDir.exists())
			throw new IllegalStateException("Cannot create " + this.entityDir);
	}

	@Override
	public Node load(String id) {
		File file = fileFor(id);
		if (!file.exists()) return null;
		try {
			return yaml.parse(AtomicFiles.readString(file));
		} catch (RuntimeException e) {
			// The caller gets null, as if the record were missing, while the bytes survive under
			// quarantine.
			quarantine(file, e);
			return null;
		}
	}

	@Override
	public Map<String, Node> loadAll() {
		LinkedHashMap<String, Node> out = new LinkedHashMap<>();
		File[] files = entityDir.listFiles((dir, name) -> name.endsWith(".yml"));
		if (files == null) return out;
		for (File file : files) {
			// The id is the file name minus its four-character ".yml" suffix, passed back through
			// decodeFileSafe to reverse the encoding done in fileFor.
			String id = AtomicFiles.decodeFileSafe(file.getName().substring(0, file.getName().length() - ".yml".length()));
			try {
				out.put(id, yaml.parse(AtomicFiles.readString(file)));
			} catch (RuntimeException e) {
				// A corrupt record is quarantined rather than silently dropped or crashing the load.
				quarantine(file, e);
			}
		}
		return out;
	}

	@Override
	public void save(String id, Node document) {
		AtomicFiles.writeString(fileFor(id), yaml.emit(document, YamlPort.CommentSource.NONE));
	}

	@Override
	public void delete(String id) {
		File file = fileFor(id);
		// A failed delete is only logged and does not throw, so the stale file can still reappear
		// on the next read.
		if (file.exists() && !file.delete())
			context.getLogger().accept("Could not delete " + file);
	}

	@Override
	public String fingerprint() {
		// This value is built from baseDir, not entityDir, so backends for different entities
		// under one base directory report the same fingerprint.
		return "yaml-per-record:" + baseDir.getAbsolutePath();
	}

	@Override
	public void close() {
		// No held resources.
	}

	private File fileFor(String id) {
		return new File(entityDir, AtomicFiles.fileSafe(id) + ".yml");
	}

	/** Moves an unreadable record aside, preserving its bytes and REPORTING it — no silent data loss. */
	private void quarantine(File file, RuntimeException cause) {
		File quarantineDir = new File(entityDir, "quarantine");
		quarantineDir.mkdirs();
		// The millisecond suffix keeps two quarantines of the same record file from overwriting
		// each other.
		File target = new File(quarantineDir, file.getName() + "." + System.currentTimeMillis() + ".quarantined");
		boolean moved = file.renameTo(target);
		context.getLogger().accept("QUARANTINE: " + file + " is unreadable (" + cause.getMessage() + ") - "
				+ (moved ? "moved to " + target : "COULD NOT MOVE, left in place")
				+ ". Data preserved, not deleted.");
	}

}
