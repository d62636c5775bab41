/*
 * Holds a project's bom block and merges it into a generated POM. library registers a named set of
 * modules that share one version, and addDependencyHandler appends single catalog dependencies.
 * writeTo runs with each POM's XML and finds or creates properties and
 * dependencyManagement/dependencies under the root element. It then appends one property per
 * library and one dependency element per module or single dependency. Libraries are written first
 * and then single dependencies, each in insertion order.
 */
package tech.elrevo.gradle.plugin.maven.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.XmlProvider;
import org.gradle.api.internal.catalog.DependencyModel;
import org.gradle.api.model.ObjectFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The bom block: libraries whose modules share one version property, and single dependencies, all written
 * into the dependency management of a Maven POM.
 */
public class MavenEasyXmlExtension {
    private final ObjectFactory objectFactory;
    /**
     * LinkedHashMap keeps declaration order in the POM. A second library with the same name
     * replaces the first one's handler but keeps the original position.
     */
    private final Map<String, LibraryHandler> libraries = new LinkedHashMap<>();
    private final List<DependencyModel> dependencies = new ArrayList<>();

    @Inject
    public MavenEasyXmlExtension(ObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }

    public void addDependencyHandler(DependencyModel dependencyModel) {
        dependencies.add(dependencyModel);
    }

    public void library(String name, String version, Action<? super LibraryHandler> action) {
        LibraryHandler library = objectFactory.newInstance(LibraryHandler.class);
        // Set directly on the private field, which the enclosing class can reach; LibraryHandler
        // has no setter for it.
        library.version = version;
        action.execute(library);
        libraries.put(name, library);
    }

    /**
     * Library "x" at 1.2 gives the property x.version = 1.2 and one managed dependency per module with
     * version ${x.version}; a single dependency keeps its own version.
     */
    void writeTo(XmlProvider xml) {
        // With nothing declared the POM is left untouched, so no empty properties or
        // dependencyManagement elements appear.
        if (libraries.isEmpty() && dependencies.isEmpty()) {
            return;
        }
        Element project = xml.asElement();
        Element properties = child(project, "properties");
        // child reuses an existing element of that name, so these entries join a
        // dependencyManagement section the POM already has instead of adding a second one; the
        // platform test expects exactly one section.
        Element managed = child(child(project, "dependencyManagement"), "dependencies");
        libraries.forEach((name, library) -> {
            append(properties, name + ".version", library.version);
            // Modules are plain Objects, so toString yields the artifactId. For library z in group
            // org.z with modules ['a'], this writes org.z:a with version ${z.version}.
            library.groups.forEach((group, modules) -> modules.getModules().forEach(module ->
                    dependency(managed, group, module.toString(), "${" + name + ".version}")));
        });
        for (DependencyModel dependency : dependencies) {
            // The catalog's required version is written as is. For example, org.y:y:2.0 gives
            // version 2.0, with no property.
            dependency(managed, dependency.getGroup(), dependency.getName(), dependency.getVersion().getRequiredVersion());
        }
    }

    private static void dependency(Element dependencies, String group, String module, String version) {
        Element dependency = append(dependencies, "dependency", null);
        append(dependency, "groupId", group);
        append(dependency, "artifactId", module);
        append(dependency, "version", version);
    }

    private static Element child(Element parent, String name) {
        // Only direct children are searched, and the first match wins.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return append(parent, name, null);
    }

    private static Element append(Element parent, String name, String text) {
        Element element = parent.getOwnerDocument().createElement(name);
        // A null text leaves the element empty, which container elements such as dependency need.
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    /**
     * The modules of a library, by group.
     */
    public static class LibraryHandler {
        private final ObjectFactory objectFactory;
        private final Map<String, GroupHandler> groups = new LinkedHashMap<>();
        private String version;

        @Inject
        public LibraryHandler(ObjectFactory objectFactory) {
            this.objectFactory = objectFactory;
        }

        public void group(String group, Action<? super GroupHandler> action) {
            GroupHandler handler = objectFactory.newInstance(GroupHandler.class);
            action.execute(handler);
            groups.put(group, handler);
        }
    }

    /**
     * The module names of one group.
     */
    public static class GroupHandler {
        /**
         * setModules replaces the whole list, so modules = [...] in a script swaps the list rather
         * than adding to it.
         */
        private List<Object> modules = new ArrayList<>();

        public List<Object> getModules() {
            return modules;
        }

        public void setModules(List<Object> modules) {
            this.modules = modules;
        }
    }
}
