/*
 * Registers the bom extension as soon as the plugin is applied. Once maven-publish is present,
 * whether applied before or after, it hooks every Maven publication, including ones added later,
 * so each POM's XML passes through writeTo when it is generated.
 */
package tech.elrevo.gradle.plugin.maven.xml;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.maven.MavenPublication;

/**
 * Creates the bom extension and writes it into the POM of every Maven publication.
 */
public class MavenEasyXmlPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        MavenEasyXmlExtension bom = project.getExtensions().create("bom", MavenEasyXmlExtension.class);
        project.getPluginManager().withPlugin("maven-publish", plugin -> project.getExtensions()
                .getByType(PublishingExtension.class).getPublications().withType(MavenPublication.class)
                .configureEach(publication -> publication.getPom().withXml(bom::writeTo)));
    }
}
