/*
 * Runs a local HTTP server as a Maven-style repository and checks that the libraries listed in a
 * plug-in's YAML are resolved, downloaded and made loadable through the plug-in's own class
 * loader. The served bytes come from a map of jars built here, and a test resource at the same
 * path under "repo/" takes precedence. The plug-in starts twice on one folder. The second start
 * may only ask for the absent library's metadata, which shows that the downloaded jars are reused
 * from disk. A second test checks how version constraints are parsed.
 */
package raltetia.AntiCaps.mlib.classes.dependencies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import raltetia.AntiCaps.mlib.TestServer;
import raltetia.AntiCaps.mlib.main.MLib;

class RuntimeLibrariesTest {

	@TempDir
	File root;

	@Test
	void librariesAreResolvedCachedAndInjected() throws Exception {
		// Keys are repository paths. The root jar holds no class, so Lib and Core can only arrive
		// as dependencies that root's resources declare.
		Map<String, byte[]> jars = Map.of(
				"org/example/root/1.1/root-1.1.jar", jar(null),
				"org/example/lib/1.0/lib-1.0.jar", jar("Lib"),
				"org/example/core/2.0/core-2.0.jar", jar("Core"));
		// The handler runs on the HTTP server's threads while the test reads the list, so access
		// is synchronized.
		List<String> requests = Collections.synchronizedList(new ArrayList<>());
		// Port 0 lets the system pick a free port, which is read back when the YAML is built.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			// The leading slash is dropped so that the path matches the map keys and the resource
			// names.
			String path = exchange.getRequestURI().getPath().substring(1);
			requests.add(path);
			byte[] body = jars.get(path);
			try (InputStream in = getClass().getResourceAsStream("repo/" + path)) {
				if (in != null) body = in.readAllBytes();
			}
			// A length of -1 sends a 404 with no body. A 200 sends exactly the body's length.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		// Root is asked for with the bare constraint "1" and absent with no version at all. The
		// repository URL carries the port the server was bound to.
		String yaml = "mlib-libraries:\n- org.example:root:1\n- org.example:absent\n"
				+ "mlib-repositories:\n- http://127.0.0.1:" + http.getAddress().getPort() + "\n";
		List<String> log = TestServer.captureLog(Logger.getLogger("Libs"));
		try {
			// Round 0 downloads. Round 1 reuses the same root folder and must work from what round
			// 0 stored.
			for (int start = 0; start < 2; start++) {
				JavaPlugin plugin = TestServer.plugin(new CraftServer(), root, "Libs", yaml);
				new MLib(plugin);
				ClassLoader loader = plugin.getClass().getClassLoader();
				// Both classes must be defined by the plug-in's loader itself, not by a separate
				// child loader.
				assertEquals(loader, loader.loadClass("Core").getClassLoader());
				assertEquals(loader, loader.loadClass("Lib").getClassLoader());
				// A library that cannot be found is logged as skipped, and startup still finishes.
				assertTrue(log.stream().anyMatch(m -> m.startsWith("Skipping library org.example:absent")), log::toString);
				if (start == 0) {
					assertTrue(requests.contains("org/example/core/2.0/core-2.0.jar"), requests::toString);
					// A dependency whose path contains "testonly" or "optional" must never be
					// requested.
					assertTrue(requests.stream().noneMatch(p -> p.contains("testonly") || p.contains("optional")), requests::toString);
				} else {
					// Only the missing library is looked up again. Everything else comes from the
					// cache, so no jar is requested.
					assertEquals(List.of("org/example/absent/maven-metadata.xml"), requests);
				}
				// Both records are cleared so each round's checks see only its own requests and
				// log lines.
				requests.clear();
				log.clear();
			}
		} finally {
			http.stop(0);
		}
	}

	@Test
	void aPreReleaseVersionIsMatchedExactlyAndTwoVersionsJoinedByADashAreARange() {
		// A version with a pre-release suffix matches only itself, so rc.5 is refused.
		VersionConstraint preRelease = VersionConstraint.parse("2.27.0-rc.4");
		assertTrue(preRelease.matches("2.27.0-rc.4"));
		assertFalse(preRelease.matches("2.27.0-rc.5"));
		// "4.0-5.0" reads as a range, and 4.5.1 falls inside it.
		assertTrue(VersionConstraint.parse("4.0-5.0").matches("4.5.1"));
	}

	/** A jar holding the empty public class {@code className}, or nothing when it is null. */
	private byte[] jar(String className) throws Exception {
		// The class is compiled from source into the temporary folder with the system compiler, so
		// the tests need a JDK rather than a bare JRE. The null streams send compiler output to
		// the standard streams.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(bytes)) {
			if (className != null) {
				File source = new File(root, className + ".java");
				Files.writeString(source.toPath(), "public class " + className + " {}");
				ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", root.getPath(), source.getPath());
				// The entry sits at the jar root because the generated class has no package.
				out.putNextEntry(new JarEntry(className + ".class"));
				out.write(Files.readAllBytes(new File(root, className + ".class").toPath()));
			}
		}
		return bytes.toByteArray();
	}
}
