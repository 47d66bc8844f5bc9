// Stand-in for the server's org.bukkit.plugin.PluginDescriptionFile: plugin.yml's name, version
// and main class.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        this.name = yaml.getString("name");
        // A missing version gives an empty string here, while Bukkit's description rejects such a
        // plugin.yml.
        this.version = yaml.getString("version", "");
        this.main = yaml.getString("main");
        if (name == null || main == null) {
            throw new InvalidDescriptionException("plugin.yml needs name and main");
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }
}
