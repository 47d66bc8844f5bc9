package raltetia.AntiCaps.mlib.data.query;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import raltetia.AntiCaps.mlib.data.ir.Node;

/**
 * The storage-neutral query language: AND-ed field conditions plus optional
 * sort/limit/skip. Condition values are already-encoded {@link Node}s.
 */
@Getter
public class QuerySpec {

	public enum Op {
		EQ,
		NE,
		GT,
		GTE,
		LT,
		LTE,
		IN
	}

	@AllArgsConstructor
	@Getter
	public static class Condition {
		private final String field; // storage name
		private final Op op;
		// EQ/NE/GT/GTE/LT/LTE: the scalar value; IN: Node.list(...) of scalars.
		private final Node value;
	}

	private final List<Condition> conditions = new ArrayList<>();

	@Setter
	private String sortField;
	@Setter
	private boolean ascending = true;
	@Setter
	private int limit = -1;
	@Setter
	private int skip = 0;

	public void add(Condition condition) {
		this.conditions.add(condition);
	}

	// ---- in-memory evaluation ----

	/** Evaluates whether a document satisfies every condition. {@code docNode} must be a MAP. */
	public boolean matches(Node docNode) {
		for (Condition condition : this.conditions) {
			Node actual = docNode.asMap().get(condition.field);
			if (!evaluate(condition, actual))
				return false;
		}
		return true;
	}

	private static boolean evaluate(Condition condition, Node actual) {
		switch (condition.op) {
			case EQ:
				return compareEq(actual, condition.value);
			case NE:
				return !compareEq(actual, condition.value);
			case IN:
				for (Node option : condition.value.asList()) {
					if (compareEq(actual, option))
						return true;
				}
				return false;
			default:
				Integer cmp = compareOrder(actual, condition.value);
				if (cmp == null)
					return false; // incomparable (or missing field) never matches an ordering op
				switch (condition.op) {
					case GT:
						return cmp > 0;
					case GTE:
						return cmp >= 0;
					case LT:
						return cmp < 0;
					case LTE:
						return cmp <= 0;
					default:
						throw new IllegalStateException();
				}
		}
	}

	private static boolean compareEq(Node actual, Node expected) {
		if (actual == null || actual.isNull())
			return expected == null || expected.isNull();
		if (isNumeric(actual) && isNumeric(expected))
			return numericCompare(actual, expected) == 0;
		return actual.equals(expected);
	}

	/** Ordering for two scalars, or {@code null} if they are not comparable (missing, null, mixed/unorderable types). */
	public static Integer compareOrder(Node left, Node right) {
		if (left == null || right == null || left.isNull() || right.isNull())
			return null;
		if (isNumeric(left) && isNumeric(right))
			return numericCompare(left, right);
		if (left.is(Node.NodeType.STR) && right.is(Node.NodeType.STR))
			return left.asString().compareTo(right.asString());
		if (left.is(Node.NodeType.BOOL) && right.is(Node.NodeType.BOOL))
			return Boolean.compare(left.asBoolean(), right.asBoolean());
		return null;
	}

	private static boolean isNumeric(Node node) {
		return node != null && (node.is(Node.NodeType.INT) || node.is(Node.NodeType.DEC));
	}

	private static int numericCompare(Node a, Node b) {
		if (a.is(Node.NodeType.INT) && b.is(Node.NodeType.INT))
			return Long.compare(a.asLong(), b.asLong());
		return Double.compare(a.asDouble(), b.asDouble());
	}
}
