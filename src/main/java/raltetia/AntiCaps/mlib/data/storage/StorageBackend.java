package raltetia.AntiCaps.mlib.data.storage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.query.QuerySpec;

/**
 * A concrete persistence engine. Backends are written against the neutral {@link Node} tree, and
 * receive a {@link BackendContext} describing the entity they persist. Persistence problems throw,
 * and the layer above journals writes rather than dropping them.
 */
public interface StorageBackend extends AutoCloseable {

	/** Called once after construction, before any other method. */
	void init(BackendContext context);

	/** The document for {@code id}, or null. */
	Node load(String id);

	/**
	 * Every document, keyed by id. For the YAML backends this is synchronous disk I/O (it parses
	 * every file).
	 */
	Map<String, Node> loadAll();

	/** Upserts the document for {@code id}. Throws on failure. */
	void save(String id, Node document);

	/** Removes the document for {@code id}. Throws on failure. */
	void delete(String id);

	/**
	 * Finds the matches for {@code spec} in this store. By default loads every document and runs
	 * the SAME in-memory scan the YAML backends use (see {@link QueryScan}); backends with a native
	 * query language may override this.
	 */
	default List<Map.Entry<String, Node>> query(QuerySpec spec) {
		return QueryScan.scan(new LinkedHashMap<>(loadAll()), spec);
	}

	/** Identifies where this backend stores its data. */
	String fingerprint();

	/** Releases held resources. */
	@Override
	void close();

}
