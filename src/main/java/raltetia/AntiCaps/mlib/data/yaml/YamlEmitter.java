/*
 * Writes a Node map tree as block-style YAML text for MamlYamlPort.emit, with optional comment
 * lines above keys. emitMap walks entries and builds each dot-joined path, asks the CommentSource
 * for lines, and passes values to emitValue. emitValue either recurses for nested maps or hands
 * lists to emitList, where maps inside lists lose their comments and nested lists go inline
 * through flow, flowList and flowMap. Scalars and keys pass through the quoting helpers, which
 * write a plain token only when it cannot be misread as a number, boolean, null or special float.
 */
package raltetia.AntiCaps.mlib.data.yaml;

import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import raltetia.AntiCaps.mlib.data.ir.Node;

/**
 * Comment-emitting YAML writer for the Maml IR tree: block style, two-space indentation, section
 * comments injected through a {@link YamlPort.CommentSource}. Block lists are emitted flush with
 * their key.
 */
public final class YamlEmitter {

	/** Marker prefix for emitted byte arrays. */
	public static final String BINARY_PREFIX = "!b64:";

	/**
	 * Matches text starting with a letter, digit or underscore, then only those characters, '-',
	 * '.', '/' or space; anything else is double-quoted.
	 */
	private static final Pattern PLAIN_SAFE = Pattern.compile("^[A-Za-z0-9_][A-Za-z0-9_\\-./ ]*$");
	/**
	 * Flags text starting with an optional sign followed by a digit or '.', such as "1.5" or
	 * "-3x", so it is quoted and reparsed as a string.
	 */
	private static final Pattern NUMBER_LIKE = Pattern.compile("^[-+]?[0-9.].*$");

	private YamlEmitter() {
	}

	public static String emit(Node mapNode, YamlPort.CommentSource comments) {
		StringBuilder sb = new StringBuilder(512);
		emitMap(sb, mapNode.asMap(), 0, "", comments, true);
		return sb.toString();
	}

	private static void emitMap(StringBuilder sb, Map<String, Node> map, int indent, String path,
			YamlPort.CommentSource comments, boolean root) {
		boolean first = true;
		for (Map.Entry<String, Node> entry : map.entrySet()) {
			if (entry.getValue().isNull()) {
				// Null-valued entries are omitted.
				continue;
			}
			// Paths are dot-joined from the root: key "b" under "a" looks up comments for "a.b".
			String childPath = path.isEmpty() ? entry.getKey() : path + "." + entry.getKey();
			String[] lines = comments.commentsFor(childPath);
			// At root level only, a blank line separates each commented entry from the one before
			// it; a skipped null entry does not clear first, so no blank line appears above the
			// first written entry.
			if (lines.length > 0 && root && !first) {
				sb.append('\n');
			}
			for (String line : lines) {
				pad(sb, indent).append("# ").append(line).append('\n');
			}
			pad(sb, indent).append(quoteKey(entry.getKey())).append(':');
			emitValue(sb, entry.getValue(), indent, childPath, comments);
			first = false;
		}
	}

	private static void emitValue(StringBuilder sb, Node node, int indent, String path,
			YamlPort.CommentSource comments) {
		switch (node.getType()) {
		case MAP : {
			// Empty containers are written inline as "key: {}" or "key: []" so they reparse as
			// empty rather than null.
			if (node.asMap().isEmpty()) {
				sb.append(" {}\n");
			} else {
				sb.append('\n');
				emitMap(sb, node.asMap(), indent + 2, path, comments, false);
			}
			break;
		}
		case LIST : {
			if (node.asList().isEmpty()) {
				sb.append(" []\n");
			} else {
				sb.append('\n');
				// The list uses the key's own indent, giving "tags:" followed by "- a" and "- b"
				// at the same column.
				emitList(sb, node.asList(), indent, path, comments);
			}
			break;
		}
		default : {
			sb.append(' ').append(scalar(node)).append('\n');
			break;
		}
		}
	}

	private static void emitList(StringBuilder sb, List<Node> list, int indent, String path,
			YamlPort.CommentSource comments) {
		for (Node element : list) {
			switch (element.getType()) {
			case MAP : {
				if (element.asMap().isEmpty()) {
					pad(sb, indent).append("- {}\n");
				} else {
					pad(sb, indent).append("-\n");
					// A map list item is written as "-" on its own line with its entries two
					// spaces deeper, and CommentSource.NONE means comments are never looked up
					// inside list elements.
					emitMap(sb, element.asMap(), indent + 2, path, YamlPort.CommentSource.NONE, false);
				}
				break;
			}
			case LIST : {
				// A list nested in a list is written inline, for example "- [1, 2]"; unlike block
				// maps, flow output writes null values as "null".
				pad(sb, indent).append("- ").append(flowList(element)).append('\n');
				break;
			}
			default : {
				pad(sb, indent).append("- ").append(scalar(element)).append('\n');
				break;
			}
			}
		}
	}

	private static String flowList(Node listNode) {
		StringBuilder sb = new StringBuilder("[");
		List<Node> list = listNode.asList();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(flow(list.get(i)));
		}
		return sb.append(']').toString();
	}

	private static String flowMap(Node mapNode) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Node> entry : mapNode.asMap().entrySet()) {
			// A length above 1 means the "{" is already followed by an entry, so a separator is
			// needed.
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(quoteKey(entry.getKey())).append(": ").append(flow(entry.getValue()));
		}
		return sb.append('}').toString();
	}

	private static String flow(Node node) {
		return node.is(Node.NodeType.LIST) ? flowList(node) : node.is(Node.NodeType.MAP) ? flowMap(node) : scalar(node);
	}

	private static String scalar(Node node) {
		switch (node.getType()) {
		case NULL : {
			return "null";
		}
		case BOOL : {
			return String.valueOf(node.asBoolean());
		}
		case INT : {
			return String.valueOf(node.asLong());
		}
		case DEC : {
			// NaN and the infinities use the YAML tokens; other values keep Java's form, so 1.0
			// stays "1.0" and reparses as a decimal.
			double d = node.asDouble();
			if (Double.isNaN(d)) {
				return ".nan";
			}
			if (d == Double.POSITIVE_INFINITY) {
				return ".inf";
			}
			if (d == Double.NEGATIVE_INFINITY) {
				return "-.inf";
			}
			return String.valueOf(d);
		}
		case STR : {
			return quoteScalar(node.asString());
		}
		case BYTES : {
			// The '!' in the prefix fails PLAIN_SAFE, so bytes are always double-quoted and the
			// parser reads them as a string, not a tag.
			return quoteScalar(BINARY_PREFIX + Base64.getEncoder().encodeToString(node.asBytes()));
		}
		default : {
			throw new IllegalArgumentException("Not a scalar: " + node.getType());
		}
		}
	}

	// --- string quoting: plain when safe, double-quoted with JSON-style escapes otherwise ---

	private static String quoteKey(String key) {
		// Unlike scalars, keys containing any space are quoted: "max size" becomes "\"max size\"",
		// while "max_size" stays plain.
		if (PLAIN_SAFE.matcher(key).matches() && !key.contains(" ") && !NUMBER_LIKE.matcher(key).matches()
				&& !isReserved(key)) {
			return key;
		}
		return doubleQuote(key);
	}

	private static String quoteScalar(String value) {
		if (value.isEmpty()) {
			return "\"\"";
		}
		// A trailing space matches PLAIN_SAFE, so it needs this explicit check: "a " is quoted and
		// "a b" is not.
		if (PLAIN_SAFE.matcher(value).matches() && !value.startsWith(" ") && !value.endsWith(" ")
				&& !NUMBER_LIKE.matcher(value).matches() && !isReserved(value)) {
			return value;
		}
		return doubleQuote(value);
	}

	private static boolean isReserved(String value) {
		// Lowercasing with Locale.ROOT catches case variants, so "Yes" or "NULL" is quoted and
		// stays a string.
		switch (value.toLowerCase(Locale.ROOT)) {
		case "true" :
		case "false" :
		case "yes" :
		case "no" :
		case "on" :
		case "off" :
		case "null" :
		case "~" :
		case ".nan" :
		case ".inf" :
		case "-.inf" :
			return true;
		default :
			return false;
		}
	}

	private static String doubleQuote(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 8).append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '"' :
				sb.append("\\\"");
				break;
			case '\\' :
				sb.append("\\\\");
				break;
			case '\n' :
				sb.append("\\n");
				break;
			case '\r' :
				sb.append("\\r");
				break;
			case '\t' :
				sb.append("\\t");
				break;
			default :
				if (c < 0x20 || (c >= 0x7F && c < 0xA0)) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}

	private static StringBuilder pad(StringBuilder sb, int indent) {
		for (int i = 0; i < indent; i++) {
			sb.append(' ');
		}
		return sb;
	}
}
