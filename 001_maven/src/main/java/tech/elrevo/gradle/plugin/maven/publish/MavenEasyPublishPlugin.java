/*
 * Entry point that applies maven-publish, registers the publishConfig extension, and after
 * evaluation runs ConfigureMaven. The run order is publishing repositories, then the default
 * publication, then resolution repositories.
 */
package tech.elrevo.gradle.plugin.maven.publish;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.PluginContainer;
import org.gradle.api.publish.maven.plugins.MavenPublishPlugin;

import tech.elrevo.gradle.plugin.maven.publish.extension.PublishExtension;

/**
 * The type Maven easy publish plugin.
 */
public class MavenEasyPublishPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        PluginContainer plugins = project.getPlugins();
        // Applying maven-publish first guarantees the publishing extension that ConfigureMaven
        // configures.
        plugins.apply(MavenPublishPlugin.class);
        PublishExtension publishConfig = project.getExtensions().create("publishConfig", PublishExtension.class, project);
        // Deferring the work lets the build script fill publishConfig and set the project version
        // before they are read.
        project.afterEvaluate(p -> {
            ConfigureMaven configure = new ConfigureMaven(p, publishConfig);
            configure.configurePublish();
            configure.configureEasy();
            configure.configureRepository();
        });
    }
}
