/*
 * Describes one Maven repository by its base URL, kept in trimmed form with a trailing slash.
 * urlFor appends an artifact path to that base. Equality and hashing use the normalized URL, so a
 * URL with and without a trailing slash gives equal repositories.
 */
package raltetia.AntiCaps.mlib.classes.dependencies;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A Maven repository the loader is allowed to fetch artifacts from.
 */
@Getter
@ToString
@EqualsAndHashCode
public final class MavenRepository {

    /** The official Maven Central repository. */
    public static final MavenRepository MAVEN_CENTRAL =
            new MavenRepository("https://repo.maven.apache.org/maven2/");

    /** Trailing-slash canonical form of the base url. */
    private final String baseUrl;

    public MavenRepository(String baseUrl) {
        // Null, empty and whitespace-only URLs are rejected, so baseUrl is never empty.
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("Repository base URL cannot be empty");
        }
        baseUrl = baseUrl.trim();
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    /**
     * Build the full remote url for an artifact's POM / jar.
     *
     * @param pathPart the path segment from {@link MavenCoordinate#getPath(String)}
     * @return absolute url for that artifact in this repository
     */
    public String urlFor(String pathPart) {
        return baseUrl + pathPart;
    }
}
