package raltetia.AntiCaps.mlib.data.convert;

/**
 * Thrown when a value cannot be mapped between an object and its node tree.
 */
public class MappingException extends RuntimeException {

	public MappingException(String message) {
		super(message);
	}

	public MappingException(String message, Throwable cause) {
		super(message, cause);
	}
}
