package raltetia.AntiCaps.mlib.main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Getter;
import raltetia.AntiCaps.mlib.adapter.AdapterInitializer;
import raltetia.AntiCaps.mlib.apis.CompatibilityAPI;
import raltetia.AntiCaps.mlib.classes.dependencies.ClassLoaderInjector;
import raltetia.AntiCaps.mlib.classes.dependencies.DependencyCache;
import raltetia.AntiCaps.mlib.classes.dependencies.DependencyDownloader;
import raltetia.AntiCaps.mlib.classes.dependencies.DependencyException;
import raltetia.AntiCaps.mlib.classes.dependencies.DependencyLogger;
import raltetia.AntiCaps.mlib.classes.dependencies.DependencyResolver;
import raltetia.AntiCaps.mlib.classes.dependencies.MavenCoordinate;
import raltetia.AntiCaps.mlib.classes.dependencies.MavenRepository;
import raltetia.AntiCaps.mlib.classes.dependencies.VersionConstraint;
import raltetia.AntiCaps.mlib.data.DataAPI;
import raltetia.AntiCaps.mlib.data.item.ItemNbtCodec;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The library's start. A plugin that shades mlib creates one instance in its {@code onEnable}
 * with {@code new MLib(this)}.
 */
public class MLib {

	@Getter
	private final JavaPlugin plugin;
	/** The running server's version. */
	@Getter
	private final CompatibilityAPI compatibilityAPI;
	/** The adapters chosen for the running server's version. */
	@Getter
	private final AdapterInitializer adapters;
	private final DataAPI data;

	public MLib(JavaPlugin plugin) {
		this.plugin = plugin;
		this.compatibilityAPI = new CompatibilityAPI();
		loadLibraries();
		// an unsupported server version throws here
		this.adapters = new AdapterInitializer(compatibilityAPI);
		ItemNbtCodec.install(adapters.getItemCodecAdapter());
		this.data = new DataAPI(this, plugin.getLogger()::info);
	}

	/** The data API: repositories, config objects, migrations and imports. */
	public DataAPI data() {
		return data;
	}

	/**
	 * Loads the plug-in's runtime libraries: each mlib-libraries entry of its plugin.yml
	 * ({@code groupId:artifactId[:versionConstraint]}) with its dependencies, from the repositories
	 * in mlib-repositories (Maven Central when none), cached under the data folder and injected into
	 * the plug-in's class loader. A library that fails is logged and skipped.
	 */
	private void loadLibraries() {
		YamlConfiguration yml;
		try (InputStream in = plugin.getResource("plugin.yml")) {
			if (in == null) return;
			yml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			plugin.getLogger().warning("Could not read plugin.yml for mlib-libraries: " + e);
			return;
		}
		List<String> libraries = yml.getStringList("mlib-libraries");
		if (libraries.isEmpty()) return;
		List<MavenRepository> repositories = new ArrayList<>();
		yml.getStringList("mlib-repositories").forEach(url -> repositories.add(new MavenRepository(url)));
		if (repositories.isEmpty()) repositories.add(MavenRepository.MAVEN_CENTRAL);

		DependencyLogger log = dependencyLogger(plugin.getLogger());
		DependencyCache cache = new DependencyCache(new File(plugin.getDataFolder(), "libraries"));
		DependencyDownloader downloader = new DependencyDownloader(cache);
		List<MavenCoordinate> roots = new ArrayList<>();
		for (String entry : libraries) {
			String[] parts = entry.trim().split(":", 3);
			try {
				String version = newestVersion(parts[0], parts[1],
						VersionConstraint.parse(parts.length > 2 ? parts[2] : "default"), cache, downloader, repositories);
				roots.add(new MavenCoordinate(parts[0], parts[1], version, null, "jar"));
			} catch (Exception e) {
				log.error("Skipping library " + entry + ": " + e.getMessage(), true);
			}
		}
		ClassLoaderInjector injector = new ClassLoaderInjector(log);
		for (MavenCoordinate jar : new DependencyResolver(downloader, log).resolve(roots, repositories)) {
			try {
				injector.inject(plugin.getClass().getClassLoader(), downloader.ensure(jar, "jar", repositories).toURI().toURL());
				log.info("Loaded library " + jar, false);
			} catch (Exception e) {
				log.error("Skipping library " + jar + ": " + e.getMessage(), true);
			}
		}
	}

	/** The newest version in the artifact's maven-metadata.xml (kept in the cache) that the constraint matches. */
	private static String newestVersion(String groupId, String artifactId, VersionConstraint constraint,
			DependencyCache cache, DependencyDownloader downloader, List<MavenRepository> repositories) throws Exception {
		String path = groupId.replace('.', '/') + '/' + artifactId + "/maven-metadata.xml";
		File file = new File(cache.getRoot(), path);
		if (!file.isFile()) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), downloader.fetch(path, repositories));
		}
		NodeList versions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
				.getElementsByTagName("version");
		String newest = null;
		for (int i = 0; i < versions.getLength(); i++) {
			Node version = versions.item(i);
			String text = version.getTextContent().trim();
			if (version.getParentNode().getNodeName().equals("versions") && constraint.matches(text)) newest = text;
		}
		if (newest == null) throw new DependencyException("no version in " + path + " matches the constraint");
		return newest;
	}

	private static DependencyLogger dependencyLogger(Logger logger) {
		return new DependencyLogger() {
			public void info(String message, boolean showBoxed) {
				logger.info(message);
			}

			public void warn(String message, boolean showBoxed) {
				logger.warning(message);
			}

			public void error(String message, boolean showBoxed) {
				logger.severe(message);
			}

			public void success(String message, boolean showBoxed) {
				logger.info(message);
			}
		};
	}
}
