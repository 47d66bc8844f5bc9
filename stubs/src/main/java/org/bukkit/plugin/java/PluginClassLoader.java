// Stand-in for the server's org.bukkit.plugin.java.PluginClassLoader: a URLClassLoader over the
// plug-in's jar (or folder) that owns the plug-in's own classes. Classes found in the plug-in's
// own files are loaded here first; everything else comes from the server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    public PluginClassLoader(File file, ClassLoader parent) throws IOException {
        super(new URL[] {file.toURI().toURL()}, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null && !name.startsWith("java.") && !name.startsWith("org.bukkit.")) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException notOwn) {
                    // not one of the plug-in's own classes
                }
            }
            if (loaded == null) {
                loaded = getParent().loadClass(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /** Reads plugin.yml, loads the main class and creates the plug-in, as the server's loader does. */
    public static JavaPlugin load(Server server, File file, ClassLoader parent) throws Exception {
        PluginClassLoader loader = new PluginClassLoader(file, parent);
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new InvalidDescriptionException("No plugin.yml in " + file);
        }
        PluginDescriptionFile description;
        try (InputStream in = descriptor.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = loader.loadClass(description.getMain())
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(file.getParentFile(), description.getName()), file, loader);
        return plugin;
    }
}
