/*
 * Holds a root MAP node and reads or edits it by dot-path. get walks the nested maps segment by
 * segment. Every edit (set, remove, rename, move, transform) goes through setIn, which copies each
 * map along the path into new MAP nodes and never changes the existing maps. The new tree then
 * replaces root, so nodes taken earlier from toNode or get keep showing the older tree.
 */
package raltetia.AntiCaps.mlib.data.ir;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * A mutable wrapper around a root {@link Node} that is a
 * {@link Node.NodeType#MAP map}, with <b>dot-path</b> access and editing.
 *
 * <p>Paths are dot-separated segments ({@code "Stats.Kills"}) that descend
 * through nested maps. A missing path reads as {@code null}; an empty or
 * {@code null} path is rejected.</p>
 */
public final class Document {

	/**
	 * Replaced, not mutated, on every edit; it stays a MAP because setIn and rename only ever
	 * produce map nodes.
	 */
	private Node root;

	private Document(Node root) {
		if (!root.is(Node.NodeType.MAP))
			throw new IllegalArgumentException("Document root must be a MAP node, got " + root.getType());
		this.root = root;
	}

	/**
	 * Wraps an existing {@code MAP} node.
	 *
	 * @param mapNode the root node, which must be a {@code MAP}
	 * @return a new document
	 * @throws IllegalArgumentException if the node is not a {@code MAP}
	 */
	public static Document of(Node mapNode) {
		return new Document(mapNode);
	}

	/** @return a new document with an empty root map */
	public static Document empty() {
		return new Document(Node.map(new LinkedHashMap<>()));
	}

	/** @return the underlying root node */
	public Node toNode() {
		return root;
	}

	// ---- paths ----

	/**
	 * Resolves a dot-path relative to the root.
	 *
	 * @param path dot-separated path
	 * @return the node at the path, or {@code null} if any segment is missing
	 */
	public Node get(String path) {
		// e.g. "Stats.Kills" splits into [Stats, Kills]; meeting a non-map node before the last
		// segment ends the walk with null.
		String[] parts = split(path);
		Node current = root;
		for (String part : parts) {
			if (!current.is(Node.NodeType.MAP))
				return null;
			current = current.asMap().get(part);
			if (current == null)
				return null;
		}
		return current;
	}

	/**
	 * @param path dot-separated path
	 * @return whether the path resolves to a node
	 */
	public boolean has(String path) {
		return get(path) != null;
	}

	/**
	 * Sets the node at a dot-path, creating intermediate maps as needed.
	 *
	 * @param path  dot-separated path
	 * @param value the node to store
	 * @return this document
	 */
	public Document set(String path, Node value) {
		String[] parts = split(path);
		// Missing or non-map intermediate segments become new empty maps, so setting "a.b" when a
		// holds a string discards that string.
		this.root = setIn(root, parts, 0, value);
		return this;
	}

	/**
	 * Removes the node at a dot-path.
	 *
	 * @param path dot-separated path
	 * @return this document
	 */
	public Document remove(String path) {
		String[] parts = split(path);
		// A null value makes setIn delete the leaf key. A path that does not resolve is left
		// alone, since setIn would turn its missing or scalar segments into empty maps.
		if (get(path) == null)
			return this;
		this.root = setIn(root, parts, 0, null);
		return this;
	}

	/**
	 * Renames the key at a dot-path — the parent keeps every other key, with this
	 * one renamed to {@code newKey} at the same position. A no-op if the parent is
	 * not a map or the key is absent.
	 *
	 * @param path   dot-separated path to the key
	 * @param newKey the new key name
	 * @return this document
	 */
	public Document rename(String path, String newKey) {
		String[] parts = split(path);
		// For a one-segment path the parent path is empty, and the root itself is the parent.
		String[] parentPath = new String[parts.length - 1];
		System.arraycopy(parts, 0, parentPath, 0, parts.length - 1);
		Node parent = parentPath.length == 0 ? root : get(join(parentPath));
		if (parent == null || !parent.is(Node.NodeType.MAP))
			return this;
		String oldKey = parts[parts.length - 1];
		Map<String, Node> old = parent.asMap();
		if (!old.containsKey(oldKey))
			return this;

		// Rebuilding in iteration order keeps the renamed key in its old position. If newKey
		// already names another entry, the value that comes later in the order wins and the map
		// loses one entry, e.g. renaming a to b in {a:1, b:2} gives {b:2}.
		LinkedHashMap<String, Node> rebuilt = new LinkedHashMap<>();
		for (Map.Entry<String, Node> e : old.entrySet())
			rebuilt.put(e.getKey().equals(oldKey) ? newKey : e.getKey(), e.getValue());

		Node rebuiltNode = Node.map(rebuilt);
		// A nested parent is stored back through setIn, so every map above it is copied as well.
		if (parentPath.length == 0)
			this.root = rebuiltNode;
		else
			this.root = setIn(this.root, parentPath, 0, rebuiltNode);
		return this;
	}

	/**
	 * Moves a node from one dot-path to another. A no-op if the source path is
	 * absent.
	 *
	 * @param from source dot-path
	 * @param to   destination dot-path
	 * @return this document
	 */
	public Document move(String from, String to) {
		Node value = get(from);
		if (value == null)
			return this;
		// The value is saved before removal, so moving "a" into "a.b" ends with {a: {b: <old a>}}.
		remove(from);
		set(to, value);
		return this;
	}

	/**
	 * Applies a function to the node at a path and stores the result back
	 * ({@link #get(String)}, transform, {@link #set(String, Node)}). A no-op if
	 * the path is absent.
	 *
	 * @param path dot-separated path
	 * @param fn   the transformation; returning the node unchanged is fine
	 * @return this document
	 */
	public Document transform(String path, UnaryOperator<Node> fn) {
		Node value = get(path);
		// Whatever fn returns goes to set, so a null result removes the key.
		if (value != null)
			set(path, fn.apply(value));
		return this;
	}

	// ---- internals ----

	/** Rebuilds the maps along the path with the leaf set, or removed when {@code value} is null. */
	private static Node setIn(Node current, String[] parts, int depth, Node value) {
		// A non-map node on the path is treated as an empty map, which is how set overwrites it.
		Map<String, Node> map = current.is(Node.NodeType.MAP)
				? current.asMap()
				: new LinkedHashMap<>();
		// Changes go into the copy only; each level returns a new MAP node.
		LinkedHashMap<String, Node> copy = new LinkedHashMap<>(map);
		String key = parts[depth];
		if (depth == parts.length - 1) {
			if (value == null)
				copy.remove(key);
			else
				copy.put(key, value);
		} else {
			Node child = copy.get(key);
			if (child == null || !child.is(Node.NodeType.MAP))
				child = Node.map(new LinkedHashMap<>());
			copy.put(key, setIn(child, parts, depth + 1, value));
		}
		return Node.map(copy);
	}

	private static String[] split(String path) {
		if (path == null || path.isEmpty())
			throw new IllegalArgumentException("Empty document path");
		// String.split drops trailing empty parts, so "a.b." reads as "a.b", while "a..b" keeps an
		// empty middle segment that is used as a key.
		return path.split("\\.");
	}

	private static String join(String[] parts) {
		// Used by rename to turn the parent segments back into a path for get.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append('.');
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return root.toString();
	}

}
