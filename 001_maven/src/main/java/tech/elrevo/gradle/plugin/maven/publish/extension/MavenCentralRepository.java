package tech.elrevo.gradle.plugin.maven.publish.extension;

/**
 * A Maven Central repository: publications are signed when the signing plugin is applied, and resolution
 * uses the local Maven repository.
 */
public class MavenCentralRepository extends MavenRepository {
}
