/*
 * Computes the full set of jars that a set of root Maven coordinates needs, in the order it finds
 * them. resolve drives a breadth-first worklist and asks resolveChildren for each coordinate's
 * direct dependencies. resolveChildren reads the coordinate's POM and uses buildContext to gather
 * merged properties and managed versions. buildContext walks the parent chain and recursively
 * imports BOM POMs. Every POM goes through fetchPom, which downloads the file through the
 * downloader into the shared pomCache, so parents and BOMs are fetched once per resolver instance.
 * The repositories list is stored in a field by resolve and read by fetchPom, so resolve must run
 * first.
 */
package raltetia.AntiCaps.mlib.classes.dependencies;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Flattens the Maven dependency graph into a linear, deterministically-ordered list of
 * jars to download.
 *
 * <p>For every coordinate it walks the POM chain (child then its parents), reads
 * {@code <properties>}, substitutes {@code ${...}} expressions, merges {@code
 * &lt;dependencyManagement&gt;} (including transitively-imported BOMs) so that coordinates
 * with no explicit version pick up the centrally-managed one, and collects the {@code
 * &lt;dependencies&gt;} that are not {@code test} / {@code provided} / {@code system} /
 * {@code import} scoped and not optional.</p>
 *
 * <p>The final list is in breadth-first discovery order, starting with the roots.</p>
 *
 * <p>This is conservative on purpose: a POM that cannot be fetched, or a version that cannot
 * be resolved, is skipped with a warning rather than aborting the whole boot.</p>
 */
public class DependencyResolver {

    /**
     * Used only to obtain POM files; the jars of the returned coordinates are not downloaded here.
     */
    private final DependencyDownloader downloader;
    private final DependencyLogger logger;

    /** Memoized POM lookups — the graph re-visits the same BOMs / parents constantly. */
    private final Map<String, PomModel> pomCache = new HashMap<>();

    /** The repositories being searched for the bundle currently being resolved. */
    private List<MavenRepository> repositories;

    public DependencyResolver(DependencyDownloader downloader, DependencyLogger logger) {
        this.downloader = downloader;
        this.logger = logger;
    }

    /**
     * Resolve the full transitive closure of the given roots.
     *
     * @return a linear list of jars to download (the roots included), in breadth-first order.
     */
    public List<MavenCoordinate> resolve(List<MavenCoordinate> roots, List<MavenRepository> repositories) {
        // Shared with fetchPom for the duration of this call; it is not reset afterwards.
        this.repositories = repositories;

        // Insertion ordered so the breadth-first discovery order is preserved.
        Map<String, MavenCoordinate> collected = new LinkedHashMap<>();

        // Roots are queued in their given order, so they come first in the result; an empty roots
        // list yields an empty result.
        Deque<MavenCoordinate> worklist = new ArrayDeque<>(roots);
        while (!worklist.isEmpty()) {
            MavenCoordinate current = worklist.poll();
            String key = current.getManagementKey();
            // The first coordinate seen for a management key wins, and any later one with another
            // version is dropped. Because the same child can be queued several times before it is
            // collected, this check is still needed despite the filter below.
            if (collected.containsKey(key)) continue;
            collected.put(key, current);

            for (MavenCoordinate child : resolveChildren(current)) {
                if (!collected.containsKey(child.getManagementKey())) {
                    worklist.add(child);
                }
            }
        }
        return new ArrayList<>(collected.values());
    }

    // ---------------------------------------------------------------- children ------------

    /**
     * Compute the direct dependencies of a coordinate (its POM chain, managed versions and
     * scope/optional filtering already applied).
     */
    private List<MavenCoordinate> resolveChildren(MavenCoordinate coordinate) {
        List<MavenCoordinate> out = new ArrayList<>();
        // A missing POM gives no children, so the coordinate is still kept but treated as a leaf.
        PomModel pom = fetchPom(coordinate);
        if (pom == null) return out;

        // The import guard is new for each coordinate, so BOM cycle detection covers only this one
        // context build.
        Context ctx = buildContext(coordinate, new HashSet<>());
        for (PomModel.RawDependency dep : pom.getDependencies()) {
            // Drop scopes we don't ship: test/provided/system/import, and optional ones.
            String scope = dep.getScope() == null ? "compile" : dep.getScope();
            if (scope.equals("test") || scope.equals("provided") || scope.equals("system")
                    || scope.equals("import")) continue;
            if (dep.isOptional()) continue;

            String groupId = substitute(dep.getGroupId(), ctx.properties);
            String artifactId = substitute(dep.getArtifactId(), ctx.properties);
            if (isUnresolved(groupId) || isUnresolved(artifactId)) continue;

            // A missing type defaults to jar.
            String type = dep.getType() == null ? "jar" : substitute(dep.getType(), ctx.properties);
            // "pom"-typed dependencies are skipped; everything else is fetched as a jar.
            if ("pom".equals(type)) continue;
            String classifier = emptyToNull(substitute(dep.getClassifier(), ctx.properties));

            // A version whose property is unknown keeps its ${...} text, counts as unresolved, and
            // so falls back to the managed table below. For example, ${netty.version} with no such
            // property but a managed entry for groupId:artifactId uses the managed version.
            String version = dep.getVersion() == null ? null : substitute(dep.getVersion(), ctx.properties);
            if (isUnresolved(version)) {
                // No explicit version -> take it from managed versions (already substituted).
                String managementKey = classifier == null
                        ? groupId + ':' + artifactId
                        : groupId + ':' + artifactId + ':' + classifier;
                // The key must match the one buildContext builds, with groupId:artifactId plus the
                // classifier when there is one, or the lookup misses.
                version = ctx.managedVersions.get(managementKey);
            }
            if (isUnresolved(version)) {
                logger.warn("Could not resolve a version for " + groupId + ':' + artifactId
                        + " (required by " + coordinate.getArtifactId() + "), skipping it.", true);
                continue;
            }

            // Children are always requested as jars, whatever type was declared.
            out.add(new MavenCoordinate(groupId, artifactId, version, classifier, "jar"));
        }
        return out;
    }

    // ---------------------------------------------------------------- POM context ---------

    /** Merged properties + flattened managed-version table for one POM (incl. its parents). */
    private static final class Context {
        /**
         * Holds project properties and the Maven builtins added in buildContext; child values
         * override parent values.
         */
        final Map<String, String> properties;        // merged along the parent chain
        /**
         * Keys are groupId:artifactId or groupId:artifactId:classifier.
         */
        final Map<String, String> managedVersions;   // key -> version, already substituted

        Context(Map<String, String> properties, Map<String, String> managedVersions) {
            this.properties = properties;
            this.managedVersions = managedVersions;
        }
    }

    /**
     * Build the merged view for a POM, ascending the parent chain (root-most first, child
     * overriding) and resolving {@code dependencyManagement} BOM imports.
     */
    private Context buildContext(MavenCoordinate coordinate, Set<String> importGuard) {
        // 1. Collect the parent chain: this pom, its parent, grandparent, ... (child first).
        List<PomModel> chain = walkParentChain(coordinate);

        // 2. Properties: root-most first, child entries override. Ascending in-place keeps
        //    "later wins" semantics, so iterate from the end of the chain toward index 0.
        Map<String, String> properties = new LinkedHashMap<>();
        // chain[0] is the coordinate's own POM, so walking from the end applies the root-most
        // parent first and lets each child overwrite it. For example, a parent foo=1 and a child
        // foo=2 give foo=2.
        for (int i = chain.size() - 1; i >= 0; i--) {
            properties.putAll(chain.get(i).getProperties());
        }
        // Maven builtins ${project.version}, ${project.groupId}, ${project.parent.version} and
        // ${pom.version} — the parent declaration usually supplies these, so surface them as
        // properties explicitly. project.groupId / version may not appear in <properties> at all.
        if (!chain.isEmpty()) {
            // These builtins are written after <properties>, so they replace any same-named entry
            // there. When the POM omits its own groupId or version, the parent's value is used
            // instead.
            PomModel self = chain.get(0);
            String groupId = firstNonNull(self.getOwnGroupId(),
                    self.getParent() == null ? null : self.getParent().getGroupId());
            String version = firstNonNull(self.getOwnVersion(),
                    self.getParent() == null ? null : self.getParent().getVersion());
            if (groupId != null) properties.put("project.groupId", groupId);
            if (version != null) {
                properties.put("project.version", version);
                properties.put("pom.version", version);
            }
            if (self.getParent() != null && self.getParent().getVersion() != null) {
                properties.put("project.parent.version", self.getParent().getVersion());
            }
        }

        // 3. Collect dependencyManagement entries root-most first then child.
        Map<String, String> managed = new LinkedHashMap<>();
        List<PomModel.RawDependency> orderedManaged = new ArrayList<>();
        // Entries are ordered root-most first, so in the second pass a child's entry comes later
        // and overwrites its parent's.
        for (int i = chain.size() - 1; i >= 0; i--) {
            orderedManaged.addAll(chain.get(i).getManagedDependencies());
        }

        // 4. First pass: handle BOM imports so their managed versions land before plain
        //    entries that may override them further down (children win over BOMs).
        for (PomModel.RawDependency md : orderedManaged) {
            // Only entries that have both import scope and pom type are treated as BOMs.
            if (!"import".equals(md.getScope()) || !"pom".equals(md.getType())) continue;
            String groupId = substitute(md.getGroupId(), properties);
            String artifactId = substitute(md.getArtifactId(), properties);
            String version = substitute(md.getVersion(), properties);
            if (isUnresolved(groupId) || isUnresolved(artifactId) || isUnresolved(version)) continue;

            String guardKey = groupId + ':' + artifactId + ':' + version;
            // The guard set is passed down the recursion, so a BOM already being imported higher
            // up, or imported earlier in this build, is skipped. This stops A importing B
            // importing A from recursing forever.
            if (!importGuard.add(guardKey)) continue; // guard against BOM import cycles
            // Only the imported BOM's managed versions are used; its properties stay inside
            // importCtx.
            Context importCtx = buildContext(new MavenCoordinate(groupId, artifactId, version, null, "pom"),
                    importGuard);
            for (Map.Entry<String, String> e : importCtx.managedVersions.entrySet()) {
                // putIfAbsent lets the first BOM to define a key keep it among BOMs, and the
                // second pass's put still overrides any BOM value.
                managed.putIfAbsent(e.getKey(), e.getValue());
            }
        }

        // 5. Second pass: plain managed entries, root-most first, child overriding.
        for (PomModel.RawDependency md : orderedManaged) {
            // All import-scoped entries are skipped here, including those the first pass ignored
            // for not being pom-typed.
            if ("import".equals(md.getScope())) continue; // already handled
            String groupId = substitute(md.getGroupId(), properties);
            String artifactId = substitute(md.getArtifactId(), properties);
            String version = substitute(md.getVersion(), properties);
            if (isUnresolved(groupId) || isUnresolved(artifactId) || isUnresolved(version)) continue;
            String classifier = emptyToNull(substitute(md.getClassifier(), properties));
            String key = classifier == null
                    ? groupId + ':' + artifactId
                    : groupId + ':' + artifactId + ':' + classifier;
            managed.put(key, version);
        }

        return new Context(properties, managed);
    }

    /** Walk the parent chain starting at the coordinate's own POM. Child element first. */
    private List<PomModel> walkParentChain(MavenCoordinate start) {
        List<PomModel> chain = new ArrayList<>();
        MavenCoordinate current = start;
        int guard = 0;
        // Stops after 20 POMs, which bounds a cyclic or unusually deep parent chain.
        while (current != null && guard++ < 20) {
            PomModel pom = fetchPom(current);
            // A fetch failure ends the chain early; if the coordinate's own POM fails, the chain
            // is empty and buildContext adds no builtins.
            if (pom == null) break;
            chain.add(pom);
            PomModel.ParentReference parent = pom.getParent();
            // A parent reference missing any of its three fields ends the walk, because no
            // coordinate can be built from it.
            if (parent == null || parent.getGroupId() == null || parent.getArtifactId() == null
                    || parent.getVersion() == null) {
                break;
            }
            current = new MavenCoordinate(parent.getGroupId(), parent.getArtifactId(),
                    parent.getVersion(), null, "pom");
        }
        return chain;
    }

    // ---------------------------------------------------------------- helpers -------------

    private PomModel fetchPom(MavenCoordinate coordinate) {
        // The extension and classifier are not part of the key, so every lookup of one
        // groupId:artifactId:version shares an entry.
        String key = coordinate.getGroupId() + ':' + coordinate.getArtifactId() + ':' + coordinate.getVersion();
        if (pomCache.containsKey(key)) return pomCache.get(key);

        PomModel pom = null;
        try {
            File pomFile = downloader.ensure(coordinate, "pom", repositories);
            try (InputStream in = Files.newInputStream(pomFile.toPath())) {
                // PomModel.parse is given the cached file's contents. Any download, IO or parse
                // exception is caught below and logged, and the result stays null.
                pom = PomModel.parse(in);
            }
        } catch (Exception e) {
            logger.warn("Could not fetch POM for " + coordinate.getGroupId() + ':'
                    + coordinate.getArtifactId() + ':' + coordinate.getVersion() + " (" + e.getMessage()
                    + "); treating as leaf.", true);
        }
        pomCache.put(key, pom);
        return pom;
    }

    /** Expand {@code ${key}} tokens using the given property map; at most 10 replacements. */
    private String substitute(String value, Map<String, String> properties) {
        if (value == null) return null;
        String result = value;
        // Each pass replaces the first ${...} in the current string and rescans from the start, so
        // values that themselves contain ${...} are expanded too. The cap of 10 stops a property
        // that expands to itself from looping forever.
        for (int i = 0; i < 10; i++) {
            int start = result.indexOf("${");
            if (start < 0) break;
            int end = result.indexOf('}', start);
            if (end < 0) break;
            String expr = result.substring(start + 2, end);
            String replacement = properties.get(expr);
            // An unknown property stops all expansion, leaving later tokens untouched. With a=1
            // and b=2, ${a}-${b} becomes 1-2, but if a is unknown the string is returned as is,
            // even though b is known.
            if (replacement == null) break;
            result = result.substring(0, start) + replacement + result.substring(end + 1);
        }
        return result;
    }

    private static boolean isUnresolved(String value) {
        // Any leftover ${ means substitution gave up, so such a value is treated like a missing
        // one.
        return value == null || value.isEmpty() || value.contains("${");
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    private static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }
}
