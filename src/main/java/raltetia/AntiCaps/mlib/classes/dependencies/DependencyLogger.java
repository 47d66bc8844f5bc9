package raltetia.AntiCaps.mlib.classes.dependencies;

/**
 * Thin logging contract so the dependency system does not depend on a specific logger API.
 */
public interface DependencyLogger {

    /** A normal informational message. */
    void info(String message, boolean showBoxed);

    /** A non fatal warning (e.g. a skipped dependency). */
    void warn(String message, boolean showBoxed);

    /** An error (e.g. a failed injection strategy). */
    void error(String message, boolean showBoxed);

    /** A success message. */
    void success(String message, boolean showBoxed);
}
