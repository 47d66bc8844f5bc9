// Stand-in for the server's org.bukkit.configuration.file.FileConfiguration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/**
 * Text loaded and saved here goes through loadFromString and saveToString as UTF-8; unlike the
 * server's class, which extends MemoryConfiguration, this one extends MemorySection directly, so
 * it has no defaults.
 */
public abstract class FileConfiguration extends MemorySection {

    private final Options options = new Options();

    /** The root's options; the stand-in keeps only the path separator. */
    public static class Options {

        private char pathSeparator = '.';

        public Options pathSeparator(char separator) {
            this.pathSeparator = separator;
            return this;
        }

        public char pathSeparator() {
            return pathSeparator;
        }
    }

    public Options options() {
        return options;
    }

    @Override
    protected char separator() {
        return options.pathSeparator;
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public abstract String saveToString();

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder out = new StringBuilder();
        char[] buffer = new char[4096];
        for (int read; (read = reader.read(buffer)) > 0; ) {
            out.append(buffer, 0, read);
        }
        loadFromString(out.toString());
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
