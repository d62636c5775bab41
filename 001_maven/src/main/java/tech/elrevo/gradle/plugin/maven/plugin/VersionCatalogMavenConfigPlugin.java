/*
 * Copies a project's version catalog into the MavenEasyXml BOM extension and publishes the catalog
 * as an extra variant of the javaPlatform component. The work runs in afterEvaluate, so catalog
 * entries declared in the build script are already present. It is done only when both
 * java-platform and version-catalog are applied. Libraries without a versionRef go to the BOM one
 * at a time. Libraries sharing a versionRef are grouped by group and then by module name, and each
 * versionRef becomes one BOM library entry.
 */
package tech.elrevo.gradle.plugin.maven.plugin;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.component.AdhocComponentWithVariants;
import org.gradle.api.internal.catalog.DefaultVersionCatalog;
import org.gradle.api.internal.catalog.DependencyModel;
import org.gradle.api.internal.catalog.VersionModel;
import org.gradle.api.plugins.catalog.CatalogPluginExtension;
import org.gradle.api.plugins.catalog.internal.CatalogExtensionInternal;
import org.gradle.api.plugins.internal.JavaConfigurationVariantMapping;
import org.gradle.api.provider.Provider;

import tech.elrevo.gradle.plugin.maven.xml.MavenEasyXmlExtension;
import tech.elrevo.gradle.plugin.maven.xml.MavenEasyXmlPlugin;

/**
 * The type Version catalog maven config plugin.
 */
public class VersionCatalogMavenConfigPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        // Applying the XML plugin here ensures its extension exists when the deferred lookup below
        // runs.
        project.getPluginManager().apply(MavenEasyXmlPlugin.class);
        project.afterEvaluate(p -> {
            // 获取 BOM
            MavenEasyXmlExtension bom = project.getExtensions().getByType(MavenEasyXmlExtension.class);
            configurationVersionCatalogPlugins(project, bom);
        });
    }

    private void configurationVersionCatalogPlugins(Project project, MavenEasyXmlExtension bom) {
        // Both plugin checks run after evaluation, so the order in which the build script applies
        // the plugins does not matter; a missing plugin skips everything silently.
        if (!project.getPluginManager().hasPlugin("java-platform")) {
            return;
        }
        if (!project.getPluginManager().hasPlugin("version-catalog")) {
            return;
        }
        AdhocComponentWithVariants javaPlatform = (AdhocComponentWithVariants) project.getComponents().getByName("javaPlatform");
        Configuration versionCatalogElements = project.getConfigurations().getByName("versionCatalogElements");
        // Adds the catalog's published variant to the javaPlatform component, mapped to the
        // compile scope, so the catalog is published with the platform.
        javaPlatform.addVariantsFromConfiguration(versionCatalogElements, new JavaConfigurationVariantMapping("compile", true));
        CatalogPluginExtension catalogExtension = project.getExtensions().getByType(CatalogPluginExtension.class);
        // Only the internal extension type exposes the built catalog; any other implementation
        // leaves the BOM without catalog entries.
        if (catalogExtension instanceof CatalogExtensionInternal) {
            Provider<DefaultVersionCatalog> versionCatalogProvider = ((CatalogExtensionInternal) catalogExtension).getVersionCatalog();
            DefaultVersionCatalog versionCatalog = versionCatalogProvider.getOrNull();
            if (versionCatalog == null) {
                return;
            }
            List<DependencyModel> dependencyModels = versionCatalog.getLibraryAliases().stream()
                    .map(versionCatalog::getDependencyData)
                    .collect(Collectors.toList());
            // The peek sends each library without a versionRef straight to the BOM while the
            // stream is collected. Example: aliases a (g1:x, ref spring), b (g1:y, ref spring), c
            // (g2:z, ref spring) and d (g3:w, no ref) give {spring: {g1: [x, y], g2: [z]}}, and d
            // is added on its own.
            Map<String/*versionRef*/, Map<String/*group*/, List<Object/*artifactId*/>>> dependencyModelRef =
                    dependencyModels.stream().peek(dependencyModel -> {
                                //没有 versionRef 就不需要进行分类
                                if (dependencyModel.getVersionRef() == null) {
                                    bom.addDependencyHandler(dependencyModel);
                                }
                            }).filter(dependencyModel -> dependencyModel.getVersionRef() != null)
                            .collect(Collectors.groupingBy(DependencyModel::getVersionRef, Collectors.groupingBy(DependencyModel::getGroup, Collectors.mapping(DependencyModel::getName, Collectors.toList()))));
            for (Map.Entry<String, Map<String, List<Object>>> versionRefEntry : dependencyModelRef.entrySet()) {
                String versionRef = versionRefEntry.getKey();
                VersionModel versionModel = versionCatalog.getVersion(versionRef);
                // The library entry carries the textual form of the version constraint that the
                // catalog holds under this ref.
                String version = versionModel.getVersion().toString();
                // Registers one library per versionRef, named after the ref, with every group that
                // uses that ref nested inside it.
                bom.library(versionRef, version, libraryHandler -> {
                    Map<String, List<Object>> modulesByGroup = versionRefEntry.getValue();
                    for (Map.Entry<String, List<Object>> groupEntry : modulesByGroup.entrySet()) {
                        String group = groupEntry.getKey();
                        List<Object> modules = groupEntry.getValue();
                        libraryHandler.group(group, groupHandler -> {
                            // The module list holds the artifact names collected for this group
                            // under the current versionRef.
                            groupHandler.setModules(modules);
                        });
                    }
                });
            }

        }


    }

}
