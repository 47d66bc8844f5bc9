package raltetia.AntiCaps.mlib.data.storage;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Getter;

import raltetia.AntiCaps.mlib.data.ir.Node;

/** Everything a backend needs to know about the repository it serves. */
@Getter
@AllArgsConstructor
public class BackendContext {

	/** The registered entity name — used e.g. for file names. */
	private final String entityName;

	/** The storage name of the id field. */
	private final String idStorageName;

	/** Scalar fields for backends that want declared columns. */
	private final List<ScalarField> scalarFields;

	/** The plugin data folder. */
	private final File dataFolder;

	private final Consumer<String> logger;

	@Getter
	@AllArgsConstructor
	public static class ScalarField {

		/** The column / document key this value is stored under. */
		private final String storageName;

		/** Declared type of the value. */
		private final Node.NodeType kind;

		/** Whether the field is indexed. */
		private final boolean indexed;

	}

}
