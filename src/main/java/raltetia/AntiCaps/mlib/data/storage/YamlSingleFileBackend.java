package raltetia.AntiCaps.mlib.data.storage;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import raltetia.AntiCaps.mlib.data.io.AtomicFiles;
import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.yaml.YamlPort;

/**
 * All records in one YAML file ({@code <entityName>.yml}), each keyed by id. Reads and rewrites the
 * whole file on change, loading lazily. Best for small, rarely-written reference tables.
 */
public class YamlSingleFileBackend implements StorageBackend {

	private final File baseDir;
	private final YamlPort yaml;

	private File file;
	private BackendContext context;
	private final LinkedHashMap<String, Node> records = new LinkedHashMap<>();
	private boolean loaded;

	public YamlSingleFileBackend(File baseDir, YamlPort yaml) {
		this.baseDir = baseDir;
		this.yaml = yaml;
	}

	@Override
	public void init(BackendContext context) {
		this.context = context;
		this.file = new File(baseDir, context.getEntityName() + ".yml");
	}

	private synchronized void ensureLoaded() {
		if (loaded)
			return;
		if (!file.exists()) {
			loaded = true;
			return;
		}
		Node root = yaml.parse(AtomicFiles.readString(file));
		// Only map-valued top-level keys are records; any other key is reported and skipped.
		for (Map.Entry<String, Node> entry : root.asMap().entrySet()) {
			if (entry.getValue().is(Node.NodeType.MAP))
				records.put(entry.getKey(), entry.getValue());
			else
				context.getLogger().accept("Skipping non-record key \"" + entry.getKey() + "\" in " + file);
		}
		// Set only after a clean parse: a file that failed to load is not rewritten from nothing.
		loaded = true;
	}

	@Override
	public synchronized Node load(String id) {
		ensureLoaded();
		return records.get(id);
	}

	@Override
	public synchronized Map<String, Node> loadAll() {
		ensureLoaded();
		return new LinkedHashMap<>(records);
	}

	@Override
	public synchronized void save(String id, Node document) {
		ensureLoaded();
		records.put(id, document);
		rewrite();
	}

	@Override
	public synchronized void delete(String id) {
		ensureLoaded();
		if (records.remove(id) != null)
			rewrite();
	}

	private void rewrite() {
		AtomicFiles.writeString(file, yaml.emit(Node.map(records), YamlPort.CommentSource.NONE));
	}

	@Override
	public String fingerprint() {
		return "yaml-single:" + baseDir.getAbsolutePath();
	}

	@Override
	public void close() {
		// No pooled resources.
	}

}
