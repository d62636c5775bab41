/*
 * Lets a Java platform project declare real dependencies, not only constraints, and adds an
 * apiEnforced configuration whose dependencies reach both enforced variants of the platform.
 */
package tech.elrevo.gradle.plugin.maven.plugin;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.plugins.JavaPlatformExtension;

/**
 * The type Java platform maven config plugin.
 */
public class JavaPlatformMavenConfigPlugin implements Plugin<Project> {
    /**
     * The constant API_ENFORCED_CONFIGURATION_NAME.
     */
    public static final String API_ENFORCED_CONFIGURATION_NAME = "apiEnforced";

    @Override
    public void apply(Project project) {
        // getByType throws when no JavaPlatformExtension is registered, so the java-platform
        // plugin must already be applied.
        JavaPlatformExtension javaPlatform = project.getExtensions().getByType(JavaPlatformExtension.class);
        // Without this call a java-platform project rejects ordinary dependency declarations.
        javaPlatform.allowDependencies();

        // Declaration-only configuration: neither consumable nor resolvable, only extended by the enforced elements
        Configuration apiEnforced = project.getConfigurations().create(API_ENFORCED_CONFIGURATION_NAME, configuration -> {
            configuration.setCanBeConsumed(false);
            configuration.setCanBeResolved(false);
            configuration.setVisible(false);
        });
        // Anything declared in apiEnforced appears in both the enforced API and the enforced
        // runtime variants.
        project.getConfigurations().getByName("enforcedApiElements").extendsFrom(apiEnforced);
        project.getConfigurations().getByName("enforcedRuntimeElements").extendsFrom(apiEnforced);
    }

}
