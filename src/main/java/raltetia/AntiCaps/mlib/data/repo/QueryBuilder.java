/*
 * Builds a QuerySpec step by step. where and and check a storage field name and return a
 * FieldClause; its operator methods encode the value to a scalar Node, append an AND-ed condition
 * and return the builder for chaining. sortBy, limit and skip set options on the spec, and find or
 * count pass the spec to the repository. Each builder owns a single spec, so conditions added
 * after find stay in it for later calls.
 */
package raltetia.AntiCaps.mlib.data.repo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.meta.EntityMetamodel;
import raltetia.AntiCaps.mlib.data.meta.FieldModel;
import raltetia.AntiCaps.mlib.data.query.QuerySpec;
import raltetia.AntiCaps.mlib.data.query.Sort;

/**
 * Fluent, storage-neutral queries that terminate in {@link CompletableFuture}.
 * Field names are validated against the metamodel at call time — a typo or a
 * non-queryable field throws immediately instead of producing a subtly-wrong
 * query.
 */
public class QueryBuilder<T> {

	private final Repository<T, ?> repository;
	private final EntityMetamodel<T> metamodel;
	private final DataMapper mapper;
	private final QuerySpec spec = new QuerySpec();

	QueryBuilder(Repository<T, ?> repository, EntityMetamodel<T> metamodel, DataMapper mapper) {
		this.repository = repository;
		this.metamodel = metamodel;
		this.mapper = mapper;
	}

	/** Starts a condition on the named field (storage name, i.e. kebab-case / {@code @Named}). */
	public FieldClause where(String field) {
		return new FieldClause(validated(field));
	}

	public FieldClause and(String field) {
		return where(field);
	}

	public QueryBuilder<T> sortBy(String field, Sort direction) {
		this.spec.setSortField(validated(field));
		// Any direction other than ASC, including null, sorts descending.
		this.spec.setAscending(direction == Sort.ASC);
		return this;
	}

	/**
	 * QuerySpec starts with limit at -1 and skip at 0, and these setters store any value without
	 * checks.
	 */
	public QueryBuilder<T> limit(int limit) {
		this.spec.setLimit(limit);
		return this;
	}

	public QueryBuilder<T> skip(int skip) {
		this.spec.setSkip(skip);
		return this;
	}

	public CompletableFuture<List<T>> find() {
		return this.repository.executeQuery(this.spec);
	}

	public CompletableFuture<Long> count() {
		return this.repository.executeCount(this.spec);
	}

	/**
	 * Rejects names the metamodel does not know and fields that are not queryable. The name comes
	 * back unchanged, so each condition stores the storage name exactly as the caller gave it.
	 */
	private String validated(String field) {
		FieldModel model = this.metamodel.fieldByStorageName(field);
		if (model == null)
			throw new IllegalArgumentException("Unknown field \"" + field + "\" on "
					+ this.metamodel.getType().getSimpleName()
					+ " - use storage names (kebab-case / @Named)");
		if (!model.isQueryable())
			throw new IllegalArgumentException("Field \"" + field
					+ "\" is not queryable - only scalar types (String, numbers, boolean, enum, UUID, Instant) support queries");
		return field;
	}

	public class FieldClause {
		private final String field;

		private FieldClause(String field) {
			this.field = field;
		}

		public QueryBuilder<T> eq(Object value) {
			return add(QuerySpec.Op.EQ, value);
		}

		public QueryBuilder<T> ne(Object value) {
			return add(QuerySpec.Op.NE, value);
		}

		public QueryBuilder<T> gt(Object value) {
			return add(QuerySpec.Op.GT, value);
		}

		public QueryBuilder<T> gte(Object value) {
			return add(QuerySpec.Op.GTE, value);
		}

		public QueryBuilder<T> lt(Object value) {
			return add(QuerySpec.Op.LT, value);
		}

		public QueryBuilder<T> lte(Object value) {
			return add(QuerySpec.Op.LTE, value);
		}

		/**
		 * Each element is encoded by scalar, so a single non-scalar element throws before any
		 * condition is added. An empty collection gives an IN condition that QuerySpec.matches
		 * never satisfies.
		 */
		public QueryBuilder<T> in(Collection<?> values) {
			List<Node> options = new ArrayList<>(values.size());
			for (Object value : values)
				options.add(scalar(value));
			QueryBuilder.this.spec.add(
					new QuerySpec.Condition(this.field, QuerySpec.Op.IN, Node.list(options)));
			return QueryBuilder.this;
		}

		private QueryBuilder<T> add(QuerySpec.Op op, Object value) {
			QueryBuilder.this.spec.add(new QuerySpec.Condition(this.field, op, scalar(value)));
			return QueryBuilder.this;
		}

		/**
		 * The value's runtime class picks the encoding, with Object.class used for null. Only
		 * NULL, BOOL, INT, DEC and STR nodes are accepted, so a value that encodes to any other
		 * node type throws.
		 */
		private Node scalar(Object value) {
			Node node = QueryBuilder.this.mapper.toNode(value,
					value == null ? Object.class : value.getClass());
			switch (node.getType()) {
				case NULL:
				case BOOL:
				case INT:
				case DEC:
				case STR:
					return node;
				default:
					throw new IllegalArgumentException("Query values must be scalar - got "
							+ node.getType() + " for field \"" + this.field + "\"");
			}
		}
	}
}
