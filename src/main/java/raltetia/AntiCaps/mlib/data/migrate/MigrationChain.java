package raltetia.AntiCaps.mlib.data.migrate;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.ir.Document;
import raltetia.AntiCaps.mlib.data.ir.Node;

/**
 * The migration steps for one schema-versioned class. Steps are registered per
 * source version — {@code add(2, fn)} means "upgrade v2 → v3" — and may be
 * registered out of order: lookup is by version. {@link #validate} checks that
 * every step exists between a stored version and the target version.
 */
public class MigrationChain {

	private final TreeMap<Integer, UnaryOperator<Document>> steps = new TreeMap<>();

	/** Registers the step that upgrades a document from {@code fromVersion} to {@code fromVersion + 1}. */
	public synchronized MigrationChain add(int fromVersion, UnaryOperator<Document> step) {
		if (this.steps.putIfAbsent(fromVersion, step) != null)
			throw new IllegalStateException("Duplicate migration step for version " + fromVersion);
		return this;
	}

	public synchronized void validate(int storedVersion, int targetVersion, String subject) {
		for (int v = storedVersion; v < targetVersion; v++) {
			if (!this.steps.containsKey(v))
				throw new MappingException("No migration step " + v + " -> " + (v + 1) + " for " + subject
						+ " (stored data at version " + storedVersion + ", class at " + targetVersion + ")");
		}
	}

	public Node migrate(Node docNode, int storedVersion, int targetVersion, String subject) {
		if (storedVersion == targetVersion)
			return docNode;

		if (storedVersion > targetVersion)
			throw new MappingException(subject + " was written at schema version " + storedVersion
					+ " but this plugin build only understands " + targetVersion
					+ " - refusing to load (update the plugin; the data is untouched)");

		Map<Integer, UnaryOperator<Document>> snapshot;
		synchronized (this) {
			snapshot = new TreeMap<>(this.steps);
		}

		Document doc = Document.of(docNode);
		for (int v = storedVersion; v < targetVersion; v++) {
			UnaryOperator<Document> step = snapshot.get(v);
			if (step == null)
				throw new MappingException("No migration step " + v + " -> " + (v + 1) + " for " + subject);
			doc = step.apply(doc);
		}
		return doc.toNode();
	}

	public synchronized boolean isEmpty() {
		return this.steps.isEmpty();
	}
}
