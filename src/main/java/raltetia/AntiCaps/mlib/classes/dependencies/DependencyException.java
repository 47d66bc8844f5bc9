package raltetia.AntiCaps.mlib.classes.dependencies;

/**
 * Thrown when a runtime dependency cannot be downloaded or injected.
 */
public class DependencyException extends RuntimeException {

    public DependencyException(String message) {
        super(message);
    }
}
