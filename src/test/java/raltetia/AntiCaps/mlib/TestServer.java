package raltetia.AntiCaps.mlib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads test plug-ins on the stand-in server as its plug-in loader does: a folder with a
 * plugin.yml and the class file of {@link TestPlugin}, so that the plug-in's class loader owns
 * its main class.
 */
public final class TestServer {

	/** The plug-in used by the tests; it does nothing of its own. */
	public static class TestPlugin extends JavaPlugin {
	}

	private TestServer() {}

	/** Loads and enables the plug-in {@code name} under {@code root}; {@code extraYaml} is added to its plugin.yml. */
	public static JavaPlugin plugin(CraftServer server, File root, String name, String extraYaml) throws Exception {
		File source = new File(root, name + "-jar");
		source.mkdirs();
		Files.writeString(new File(source, "plugin.yml").toPath(),
				"name: " + name + "\nversion: 1.0\nmain: " + TestPlugin.class.getName() + "\n" + extraYaml);
		String mainClass = TestPlugin.class.getName().replace('.', '/') + ".class";
		File classFile = new File(source, mainClass);
		classFile.getParentFile().mkdirs();
		try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream(mainClass)) {
			Files.copy(in, classFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		JavaPlugin plugin = server.loadPlugin(source);
		server.enablePlugin(plugin);
		return plugin;
	}

	public static JavaPlugin plugin(File root, String name) {
		try {
			return plugin(new CraftServer(), root, name, "");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The messages logged to {@code logger} from now on. */
	public static List<String> captureLog(Logger logger) {
		List<String> log = new CopyOnWriteArrayList<>();
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}

			@Override
			public void flush() {}

			@Override
			public void close() {}
		});
		return log;
	}

	public static void write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}

	/** Makes {@code file} a named pipe: a read of it waits until the test writes it. */
	public static void namedPipe(File file) throws Exception {
		file.getParentFile().mkdirs();
		if (new ProcessBuilder("mkfifo", file.getPath()).start().waitFor() != 0)
			throw new IOException("mkfifo failed for " + file);
	}
}
