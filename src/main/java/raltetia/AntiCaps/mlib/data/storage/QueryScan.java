package raltetia.AntiCaps.mlib.data.storage;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.query.QuerySpec;

/**
 * The shared whole-store scan behind {@link QuerySpec}: load-all drivers (YAML, the default
 * {@link StorageBackend#query}) filter and sort in memory with the SAME semantics, so a query
 * means an identical result on every driver regardless of pushdown support.
 */
public final class QueryScan {

	private QueryScan() {
	}

	/** The shared whole-store query path: declared-order scan, filter, sort, skip/limit. */
	public static List<Map.Entry<String, Node>> scan(Map<String, Node> all, QuerySpec spec) {
		List<Map.Entry<String, Node>> matched = new ArrayList<>();
		for (Map.Entry<String, Node> entry : all.entrySet()) if (spec.matches(entry.getValue()))
			matched.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue()));
		if (spec.getSortField() != null) {
			final String field = spec.getSortField();
			final boolean ascending = spec.isAscending();
			matched.sort((a, b) -> {
				Node left = a.getValue().asMap().get(field);
				Node right = b.getValue().asMap().get(field);
				Integer cmp = QuerySpec.compareOrder(left, right);
				int result = cmp != null ? cmp : Boolean.compare(right == null || right.isNull(), left == null || left.isNull());
				return ascending ? result : -result;
			});
		}
		int from = Math.min(spec.getSkip(), matched.size());
		int to = spec.getLimit() >= 0 ? Math.min(from + spec.getLimit(), matched.size()) : matched.size();
		return new ArrayList<>(matched.subList(from, to));
	}

}
