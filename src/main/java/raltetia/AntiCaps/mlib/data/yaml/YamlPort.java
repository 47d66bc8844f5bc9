package raltetia.AntiCaps.mlib.data.yaml;

import raltetia.AntiCaps.mlib.data.ir.Node;

/**
 * Translates between YAML text (including comments) and the Maml {@link Node} IR tree.
 */
public interface YamlPort {

	/**
	 * Parses YAML text into the IR. An empty/blank source yields an empty map.
	 * 
	 * @throws raltetia.AntiCaps.mlib.data.convert.MappingException if the YAML is malformed
	 */
	Node parse(String yaml);

	/**
	 * Emits a map node as block-style YAML with section comments. Null-valued entries are omitted.
	 */
	String emit(Node mapNode, CommentSource comments);

	/**
	 * Provides section comments keyed by dot-joined field path. Implementations return an empty
	 * array for paths without comments.
	 */
	interface CommentSource {
		/** A comment source that never provides comments. */
		CommentSource NONE = path -> new String[0];

		String[] commentsFor(String path);
	}
}
