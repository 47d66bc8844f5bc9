/*
 * The parts of a POM that DependencyResolver reads: the project's own groupId and version, its
 * parent reference, its properties, its direct dependencies and its dependencyManagement entries.
 * Values are kept as written (trimmed), with ${...} expressions left for the resolver to expand;
 * an absent element gives null, and the collections are empty rather than null.
 */
package raltetia.AntiCaps.mlib.classes.dependencies;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A parsed Maven POM, without any inheritance or interpolation applied.
 */
@Getter
public final class PomModel {

    private final String ownGroupId;
    private final String ownVersion;
    private final ParentReference parent;
    private final Map<String, String> properties = new LinkedHashMap<>();
    /** The project's direct dependencies, not those under dependencyManagement. */
    private final List<RawDependency> dependencies;
    private final List<RawDependency> managedDependencies;

    private PomModel(Element project) {
        ownGroupId = text(project, "groupId");
        ownVersion = text(project, "version");
        Element parentElement = child(project, "parent");
        parent = parentElement == null ? null : new ParentReference(text(parentElement, "groupId"),
                text(parentElement, "artifactId"), text(parentElement, "version"));
        Element props = child(project, "properties");
        if (props != null) {
            for (Node n = props.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) properties.put(n.getNodeName(), n.getTextContent().trim());
            }
        }
        dependencies = dependencies(project);
        managedDependencies = dependencies(child(project, "dependencyManagement"));
    }

    /** Parse a POM's XML. */
    public static PomModel parse(InputStream in) throws Exception {
        return new PomModel(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getDocumentElement());
    }

    private static List<RawDependency> dependencies(Element owner) {
        List<RawDependency> out = new ArrayList<>();
        Element list = owner == null ? null : child(owner, "dependencies");
        if (list == null) return out;
        for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !n.getNodeName().equals("dependency")) continue;
            Element d = (Element) n;
            out.add(new RawDependency(text(d, "groupId"), text(d, "artifactId"), text(d, "version"),
                    text(d, "scope"), text(d, "type"), text(d, "classifier"),
                    "true".equals(text(d, "optional"))));
        }
        return out;
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) return (Element) n;
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    /** One {@code <dependency>} as written. */
    @Getter
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class RawDependency {
        private final String groupId;
        private final String artifactId;
        private final String version;
        private final String scope;
        private final String type;
        private final String classifier;
        private final boolean optional;
    }

    /** The {@code <parent>} declaration. */
    @Getter
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class ParentReference {
        private final String groupId;
        private final String artifactId;
        private final String version;
    }
}
