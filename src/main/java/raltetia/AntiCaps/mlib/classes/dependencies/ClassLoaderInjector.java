/*
 * Adds a jar URL to the search path of the classloader that owns the plugin's classes, so that
 * classes loaded later can resolve types from that jar. inject checks that the loader is a
 * URLClassLoader and then tries two strategies in a fixed order, stopping at the first one that
 * returns true. The first calls the protected addURL method through ordinary reflection. The
 * second obtains a fully privileged MethodHandles.Lookup from Unsafe and uses it to call the same
 * method. Each failed strategy is reported to the shared logger, and an exception is thrown only
 * when both fail.
 */
package raltetia.AntiCaps.mlib.classes.dependencies;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Injects downloaded jars onto the classloader that loaded the plugin.
 *
 * <p>Jars are injected into the <b>host</b> classloader — the one that owns this plugin's own
 * classes — so every library is resolvable from every class the plugin defines.</p>
 *
 * <p>Two strategies are tried in order:</p>
 * <ol>
 *   <li>Direct reflective {@code URLClassLoader.addURL}.</li>
 *   <li>Reading {@link MethodHandles.Lookup}'s {@code IMPL_LOOKUP} through {@code Unsafe} and
 *       calling {@code addURL} through that trusted lookup, without {@code setAccessible} on
 *       {@code addURL}.</li>
 * </ol>
 */
public class ClassLoaderInjector {

    /**
     * Receives a boxed warning when strategy 1 fails and a boxed error when strategy 2 fails, so a
     * successful fallback still leaves a trace in the log.
     */
    private final DependencyLogger logger;

    public ClassLoaderInjector(DependencyLogger logger) {
        this.logger = logger;
    }

    /**
     * Add a jar to the host classloader's classpath, trying each strategy until one works.
     *
     * @param hostLoader the classloader that owns the plugin's own classes
     * @param jar        the jar URL to add
     * @throws DependencyException if every strategy fails
     */
    public void inject(ClassLoader hostLoader, URL jar) {
        // Both strategies call URLClassLoader.addURL, so any other loader type is rejected at
        // once, before either strategy is attempted.
        if (!(hostLoader instanceof URLClassLoader)) {
            throw new DependencyException(
                    "Host classloader " + hostLoader.getClass().getName()
                            + " is not a URLClassLoader; cannot inject runtime dependencies");
        }
        URLClassLoader loader = (URLClassLoader) hostLoader;

        // Strategy 1: regular reflective addURL.
        if (tryAddUrl(loader, jar)) return;

        // Strategy 2: trusted-lookup reflection via Unsafe + IMPL_LOOKUP.
        if (tryTrustedLookup(loader, jar)) return;

        // Reached only when both helpers returned false; each of them has already logged its own
        // cause.
        throw new DependencyException(
                "Unable to inject " + jar + " into " + hostLoader.getClass().getName()
                        + " (both addURL and Unsafe strategies failed; the server's Java "
                        + "version may be unsupported)");
    }

    // ---------------------------------------------------------------- strategy 1 ----------

    private boolean tryAddUrl(URLClassLoader loader, URL jar) {
        try {
            // addURL is protected, so it is looked up on URLClassLoader itself and needs
            // setAccessible. Any Throwable is caught, including a runtime refusing setAccessible,
            // and this returns true only after invoke has completed.
            Method addUrl = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            addUrl.setAccessible(true);
            addUrl.invoke(loader, jar);
            return true;
        } catch (Throwable t) {
            logger.warn("Direct addURL injection unavailable ("
                            + t.getClass().getSimpleName() + "), falling back to trusted lookup.",
                    true);
            return false;
        }
    }

    // ---------------------------------------------------------------- strategy 2 ----------

    private boolean tryTrustedLookup(URLClassLoader loader, URL jar) {
        try {
            // Obtain the Unsafe singleton.
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            // theUnsafe is a static field, so get is passed null as the receiver.
            Field theUnsafeField = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafeField.setAccessible(true);
            Object unsafe = theUnsafeField.get(null);

            // Only the Field object is taken here; it is never made accessible and only serves as
            // the key for Unsafe's static-field base and offset lookups.
            Field implLookupField = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");

            // sun.misc.Unsafe.staticFieldBase + staticFieldOffset let us read the trusted
            // Lookup instance without calling setAccessible on it.
            Method staticFieldBase = unsafeClass.getMethod("staticFieldBase", Field.class);
            Method staticFieldOffset = unsafeClass.getMethod("staticFieldOffset", Field.class);
            Method getReference = getReferenceAccessor(unsafeClass);

            // The base and offset together locate the static IMPL_LOOKUP slot in memory, and the
            // reference accessor reads the Lookup stored there directly.
            Object fieldBase = staticFieldBase.invoke(unsafe, implLookupField);
            long fieldOffset = (long) staticFieldOffset.invoke(unsafe, implLookupField);
            MethodHandles.Lookup trustedLookup = (MethodHandles.Lookup)
                    getReference.invoke(unsafe, fieldBase, fieldOffset);

            // The trusted lookup has full access, so findVirtual resolves the protected
            // addURL(URL) method with a void return type.
            MethodHandle addUrl = trustedLookup.findVirtual(URLClassLoader.class, "addURL",
                    MethodType.methodType(void.class, URL.class));

            // Invoke the method handle directly — no setAccessible check involved.
            addUrl.invokeWithArguments(loader, jar);
            return true;
        } catch (Throwable t) {
            logger.error("Trusted-lookup classloader injection failed: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage(), true);
            return false;
        }
    }

    /**
     * Resolve {@code Unsafe}'s object-reference accessor, named either {@code getObject}
     * or {@code getReference} depending on the Java version.
     */
    private Method getReferenceAccessor(Class<?> unsafeClass) throws NoSuchMethodException {
        // getObject is tried first and getReference second; if neither exists, the
        // NoSuchMethodException reaches tryTrustedLookup's catch, which returns false.
        try {
            return unsafeClass.getMethod("getObject", Object.class, long.class);
        } catch (NoSuchMethodException ignored) {
            return unsafeClass.getMethod("getReference", Object.class, long.class);
        }
    }
}
