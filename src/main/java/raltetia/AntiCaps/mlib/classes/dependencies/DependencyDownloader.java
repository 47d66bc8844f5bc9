/*
 * Fetches artifacts over HTTP(S) from a list of repositories into the DependencyCache. ensure
 * serves a file from the cache when it is there and otherwise asks each repository in turn,
 * stopping at the first one that answers with the file.
 */
package raltetia.AntiCaps.mlib.classes.dependencies;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads POMs and jars into the cache, or serves them from it.
 */
public class DependencyDownloader {

    private final DependencyCache cache;

    public DependencyDownloader(DependencyCache cache) {
        this.cache = cache;
    }

    /**
     * @return the cached file of the artifact, downloaded first when the cache lacks it
     * @throws DependencyException if no repository has it
     */
    public File ensure(MavenCoordinate coordinate, String extension, List<MavenRepository> repositories) {
        if (cache.has(coordinate, extension)) return cache.fileFor(coordinate, extension);
        byte[] data = fetch(coordinate.getPath(extension), repositories);
        try {
            return cache.store(coordinate, extension, data);
        } catch (IOException e) {
            throw new DependencyException("Could not store " + coordinate.getPath(extension) + ": " + e);
        }
    }

    /**
     * @param path a repository-relative path
     * @return the file's bytes from the first repository that has it
     * @throws DependencyException if none has it
     */
    public byte[] fetch(String path, List<MavenRepository> repositories) {
        for (MavenRepository repository : repositories) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(repository.urlFor(path)).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(30_000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    continue;
                }
                try (InputStream in = connection.getInputStream()) {
                    return in.readAllBytes();
                }
            } catch (IOException e) {
                // this repository is unreachable; try the next one
            }
        }
        throw new DependencyException(path + " was found in none of " + repositories);
    }
}
