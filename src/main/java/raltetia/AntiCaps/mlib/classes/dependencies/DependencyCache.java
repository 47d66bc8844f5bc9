/*
 * Keeps downloaded Maven artifacts on disk under one root directory, at a path derived from each
 * coordinate and file extension. fileFor computes that location, has tests whether a usable file
 * is already there, and store writes new bytes to it. store writes to a temporary file in the
 * target directory and then moves it into place, so a half-written artifact never appears at the
 * final path.
 */
package raltetia.AntiCaps.mlib.classes.dependencies;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import lombok.Getter;

/**
 * The on-disk cache that every downloaded artifact lives in.
 *
 * <p>Each artifact is stored under the root at the path given by
 * {@link MavenCoordinate#getPath(String)}.</p>
 *
 * <p>Files are written to a temp file first and then moved into place, atomically where the
 * file system supports it.</p>
 */
@Getter
public class DependencyCache {

    private final File root;

    public DependencyCache(File root) {
        this.root = root;
        // The root is created up front, so store only has to create the per-artifact parent
        // directories.
        if (!root.exists()) root.mkdirs();
    }

    /** @return the deterministic location of an artifact (file may not exist yet). */
    public File fileFor(MavenCoordinate coordinate, String extension) {
        // The coordinate path always uses forward slashes; they are swapped for the platform
        // separator before it is resolved against the root.
        String relative = coordinate.getPath(extension).replace('/', File.separatorChar);
        return new File(root, relative);
    }

    /** @return whether the artifact is already present. */
    public boolean has(MavenCoordinate coordinate, String extension) {
        File file = fileFor(coordinate, extension);
        // A zero-length file counts as absent, so an empty leftover is overwritten by the next
        // store instead of being served.
        return file.isFile() && file.length() > 0;
    }

    /**
     * Store already-downloaded bytes into the cache.
     *
     * @return the final cached file
     */
    public File store(MavenCoordinate coordinate, String extension, byte[] data) throws IOException {
        File target = fileFor(coordinate, extension);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();

        // Another thread (or a previous run) may have beaten us to it.
        if (target.isFile() && target.length() > 0) return target;

        // Creating the temp file in the target's own directory keeps the later move on one file
        // system, which an atomic move requires.
        File temp = File.createTempFile(coordinate.getArtifactId() + "-", "." + extension + ".tmp", parent);
        try {
            Files.write(temp.toPath(), data);
            try {
                Files.move(temp.toPath(), target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException atomicUnsupported) {
                // Fall back to a non-atomic move if the atomic move fails.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp file no longer exists, so this delete only cleans
            // up after a failed write or move.
            if (temp.exists()) temp.delete();
        }
        return target;
    }
}
