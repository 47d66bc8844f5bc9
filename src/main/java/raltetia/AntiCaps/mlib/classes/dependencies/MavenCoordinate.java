/*
 * Names one Maven artifact by groupId, artifactId, version and optional classifier. getPath gives
 * its location in the standard repository layout, which both DependencyCache and MavenRepository
 * use, and getManagementKey gives the version-less key DependencyResolver keys its maps by.
 */
package raltetia.AntiCaps.mlib.classes.dependencies;

import lombok.Getter;

/**
 * The coordinates of one Maven artifact.
 */
public final class MavenCoordinate {

    @Getter
    private final String groupId;
    @Getter
    private final String artifactId;
    @Getter
    private final String version;
    /** Null when the artifact has no classifier. */
    private final String classifier;
    private final String extension;

    public MavenCoordinate(String groupId, String artifactId, String version, String classifier, String extension) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.classifier = classifier;
        this.extension = extension;
    }

    /**
     * The repository-relative path of this artifact's file with the given extension, with forward
     * slashes and no leading slash. A POM carries no classifier.
     */
    public String getPath(String extension) {
        String suffix = classifier == null || extension.equals("pom") ? "" : "-" + classifier;
        return groupId.replace('.', '/') + '/' + artifactId + '/' + version + '/'
                + artifactId + '-' + version + suffix + '.' + extension;
    }

    /** groupId:artifactId, plus :classifier when there is one; the version is left out. */
    public String getManagementKey() {
        return classifier == null
                ? groupId + ':' + artifactId
                : groupId + ':' + artifactId + ':' + classifier;
    }

    @Override
    public String toString() {
        return getManagementKey() + ':' + version + ':' + extension;
    }
}
