/*
 * Stores each entity as one MongoDB document in a collection named after the entity, converting
 * between the Node tree and BSON in both directions. init must run before any other call: it opens
 * the client, picks the collection and creates indexes, and close later releases that client.
 * Writes turn a MAP node into a Document and upsert it under its id. Reads and queries turn
 * documents back into MAP nodes without the `_id` field and hand the id back separately. query
 * ANDs one filter per condition, then applies sort, skip and limit.
 */
package raltetia.AntiCaps.mlib.data.storage.mongo;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.query.QuerySpec;
import raltetia.AntiCaps.mlib.data.storage.BackendContext;
import raltetia.AntiCaps.mlib.data.storage.StorageBackend;
import raltetia.AntiCaps.mlib.data.storage.StorageConfig;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.Binary;
import org.bson.types.Decimal128;

/**
 * MongoDB tier of the storage layer. Each entity is one document keyed by its id in the `_id`
 * field; the remaining fields are stored as a native BSON document and the List/Map nesting is
 * preserved structurally on reads. Indexed scalar fields get a single-field ascending index.
 *
 * <p>The MongoDB driver is an optional library (mlib-libraries in plugin.yml). When it is absent,
 * constructing this class fails with a clear message naming the library rather than a bare
 * {@link NoClassDefFoundError}.
 */
public class MongoBackend implements StorageBackend {

	private final StorageConfig config;
	/**
	 * Assigned only by init, so this is null until then.
	 */
	private MongoClient client;
	private MongoCollection<Document> collection;
	private BackendContext context;

	public MongoBackend(StorageConfig config) {
		this.config = config;
		try {
			// Loads the driver entry class by name purely as a presence probe; the class object is
			// discarded.
			Class.forName("com.mongodb.client.MongoClients");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(
					"MongoDB driver not on the classpath - add org.mongodb:mongodb-driver-sync "
							+ "to mlib-libraries in plugin.yml", e);
		}
	}

	@Override
	public void init(BackendContext context) {
		this.context = context;
		this.client = MongoClients.create(config.getMongoUri());
		MongoDatabase database = client.getDatabase(config.getDatabase());
		// The collection name comes from the entity name, so each entity type gets its own
		// collection in the configured database.
		this.collection = database.getCollection(context.getEntityName());

		for (BackendContext.ScalarField field : context.getScalarFields()) {
			if (field.isIndexed()) {
				// MongoDB treats creating an index that already exists with the same spec as a
				// no-op, so init can run again against an existing collection.
				collection.createIndex(Indexes.ascending(field.getStorageName()));
			}
		}
	}

	@Override
	public Node load(String id) {
		// Yields null when no document has this id, and load passes that null back to the caller.
		Document document = collection.find(Filters.eq("_id", id)).first();
		return document == null ? null : fromBson(document);
	}

	@Override
	public Map<String, Node> loadAll() {
		Map<String, Node> out = new LinkedHashMap<>();
		try (MongoCursor<Document> cursor = collection.find().iterator()) {
			while (cursor.hasNext()) {
				Document document = cursor.next();
				// The key is the `_id` value's string form; the LinkedHashMap keeps the cursor's
				// order.
				out.put(String.valueOf(document.get("_id")), fromBson(document));
			}
		}
		return out;
	}

	@Override
	public void save(String id, Node document) {
		// The node must be a MAP, because the converted value is cast to Document.
		Document bson = (Document) toBsonValue(document);
		// Set after conversion, so it overrides any `_id` key the node itself carried.
		bson.put("_id", id);
		// With upsert, a missing id is inserted; an existing document is replaced whole, so fields
		// absent from the node are removed.
		collection.replaceOne(Filters.eq("_id", id), bson, new ReplaceOptions().upsert(true));
	}

	@Override
	public void delete(String id) {
		collection.deleteOne(Filters.eq("_id", id));
	}

	@Override
	public List<Map.Entry<String, Node>> query(QuerySpec spec) {
		List<Bson> filters = new ArrayList<>();
		for (QuerySpec.Condition condition : spec.getConditions()) {
			String field = condition.getField();
			// Operators without a case here reach default and add no filter, so they do not narrow
			// the result.
			switch (condition.getOp()) {
			case EQ:
				filters.add(Filters.eq(field, scalarToJava(condition.getValue())));
				break;
			case NE:
				filters.add(Filters.ne(field, scalarToJava(condition.getValue())));
				break;
			case GT:
				filters.add(Filters.gt(field, scalarToJava(condition.getValue())));
				break;
			case GTE:
				filters.add(Filters.gte(field, scalarToJava(condition.getValue())));
				break;
			case LT:
				filters.add(Filters.lt(field, scalarToJava(condition.getValue())));
				break;
			case LTE:
				filters.add(Filters.lte(field, scalarToJava(condition.getValue())));
				break;
			case IN: {
				List<Object> options = new ArrayList<>();
				// An IN value must be a LIST node of scalars, since each element goes through
				// scalarToJava.
				for (Node option : condition.getValue().asList()) {
					options.add(scalarToJava(option));
				}
				filters.add(Filters.in(field, options));
				break;
			}
			default:
				break;
			}
		}

		// With no conditions, every document in the collection is a candidate.
		FindIterable<Document> find = filters.isEmpty() ? collection.find() : collection.find(Filters.and(filters));
		if (spec.getSortField() != null) {
			find = find.sort(spec.isAscending() ? Sorts.ascending(spec.getSortField())
					: Sorts.descending(spec.getSortField()));
		}
		if (spec.getSkip() > 0) {
			find = find.skip(spec.getSkip());
		}
		// A negative limit skips this call and returns all results. Example: skip 20 and limit 10
		// yields the 21st to 30th documents in sort order.
		if (spec.getLimit() >= 0) {
			find = find.limit(spec.getLimit());
		}

		List<Map.Entry<String, Node>> out = new ArrayList<>();
		try (MongoCursor<Document> cursor = find.iterator()) {
			while (cursor.hasNext()) {
				Document document = cursor.next();
				out.add(new AbstractMap.SimpleImmutableEntry<>(String.valueOf(document.get("_id")), fromBson(document)));
			}
		}
		return out;
	}

	@Override
	public String fingerprint() {
		return config.fingerprint();
	}

	@Override
	public void close() {
		// Guards a close that runs before init has created a client.
		if (client != null) {
			client.close();
		}
	}

	public MongoClient getClient() {
		return client;
	}

	public String getDatabaseName() {
		return config.getDatabase();
	}

	// -- Node (doc form) -> BSON value --------------------------------------

	private static Object toBsonValue(Node node) {
		// INT always becomes Long and DEC always Double, so stored numbers use the widest types,
		// matching what scalarToJava produces for queries.
		switch (node.getType()) {
		case NULL:
			return null;
		case BOOL:
			return node.asBoolean();
		case INT:
			return node.asLong();
		case DEC:
			return node.asDouble();
		case STR:
			return node.asString();
		case BYTES:
			return new Binary(node.asBytes());
		case LIST: {
			List<Object> out = new ArrayList<>();
			for (Node child : node.asList()) {
				out.add(toBsonValue(child));
			}
			return out;
		}
		case MAP: {
			Document out = new Document();
			// Keys keep the iteration order of the node's map.
			for (Map.Entry<String, Node> entry : node.asMap().entrySet()) {
				out.put(entry.getKey(), toBsonValue(entry.getValue()));
			}
			return out;
		}
		default:
			throw new MappingException("Unhandled node type " + node.getType());
		}
	}

	// -- BSON -> Node (doc form) --------------------------------------------

	private static Node fromBson(Document document) {
		Map<String, Node> fields = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : document.entrySet()) {
			// The id is returned alongside the node by load, loadAll and query, so it is kept out
			// of the field map.
			if ("_id".equals(entry.getKey())) {
				continue;
			}
			fields.put(entry.getKey(), fromBsonValue(entry.getValue()));
		}
		return Node.map(fields);
	}

	private static Node fromBsonValue(Object value) {
		if (value == null) {
			return Node.ofNull();
		}
		if (value instanceof Boolean) {
			return Node.of(((Boolean) value).booleanValue());
		}
		// Both 32- and 64-bit integers come back as INT nodes, so a field written elsewhere as
		// Int32 reads the same as one written by save.
		if (value instanceof Integer || value instanceof Long) {
			return Node.of(((Number) value).longValue());
		}
		if (value instanceof Double || value instanceof Float) {
			return Node.of(((Number) value).doubleValue());
		}
		if (value instanceof Decimal128) {
			// Decimal128 is narrowed to double, so digits beyond double precision are lost.
			return Node.of(((Decimal128) value).doubleValue());
		}
		if (value instanceof String) {
			return Node.of((String) value);
		}
		if (value instanceof Binary) {
			return Node.of(((Binary) value).getData());
		}
		if (value instanceof byte[]) {
			return Node.of((byte[]) value);
		}
		if (value instanceof Date) {
			// A BSON date becomes its epoch milliseconds as an INT node; saving that node again
			// writes a number, not a date.
			return Node.of(((Date) value).getTime());
		}
		if (value instanceof List) {
			List<Node> out = new ArrayList<>();
			for (Object element : (List<?>) value) {
				out.add(fromBsonValue(element));
			}
			return Node.list(out);
		}
		if (value instanceof Document) {
			Map<String, Node> out = new LinkedHashMap<>();
			for (Map.Entry<String, Object> entry : ((Document) value).entrySet()) {
				out.put(entry.getKey(), fromBsonValue(entry.getValue()));
			}
			return Node.map(out);
		}
		if (value instanceof Map) {
			Map<String, Node> out = new LinkedHashMap<>();
			for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
				// Non-string keys of a plain Map are turned into strings with String.valueOf.
				out.put(String.valueOf(entry.getKey()), fromBsonValue(entry.getValue()));
			}
			return Node.map(out);
		}
		// Any other BSON type, for example an ObjectId stored in a nested field, fails the whole
		// read with this exception.
		throw new MappingException("Unsupported BSON value type " + value.getClass().getName());
	}

	/**
	 * Converts a query operand the same way toBsonValue converts scalars, so an INT condition
	 * compares as a Long against stored Longs. BYTES, LIST and MAP operands are rejected.
	 */
	private static Object scalarToJava(Node node) {
		switch (node.getType()) {
		case NULL:
			return null;
		case BOOL:
			return node.asBoolean();
		case INT:
			return node.asLong();
		case DEC:
			return node.asDouble();
		case STR:
			return node.asString();
		default:
			throw new MappingException("Query values must be scalar, got " + node.getType());
		}
	}
}
