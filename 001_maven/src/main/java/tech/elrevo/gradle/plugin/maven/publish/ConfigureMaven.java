/*
 * Applies the settings of a PublishExtension to a project in three independent steps: remote
 * repositories for publishing, an optional default Maven publication, and repositories for
 * dependency resolution. Every step reads the same repository list from the extension. The steps
 * read the project version and plugin state, so they are meant to run after evaluation, when those
 * values are final. The default publication gets the project's software component and, for Java
 * projects, resolved version mapping plus sources and javadoc jars. It is signed when any
 * repository in the list is a Maven Central one.
 */
package tech.elrevo.gradle.plugin.maven.publish;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.gradle.api.Action;
import org.gradle.api.InvalidUserDataException;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;
import org.gradle.api.artifacts.dsl.RepositoryHandler;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.publish.PublicationContainer;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.VariantVersionMappingStrategy;
import org.gradle.api.publish.maven.MavenPublication;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.javadoc.Javadoc;
import org.gradle.jvm.tasks.Jar;
import org.gradle.plugins.signing.SigningExtension;

import tech.elrevo.gradle.plugin.maven.publish.extension.MavenCentralRepository;
import tech.elrevo.gradle.plugin.maven.publish.extension.MavenRepository;
import tech.elrevo.gradle.plugin.maven.publish.extension.PublishExtension;

public class ConfigureMaven {
    private final PublishExtension extension;
    private final Project project;


    public ConfigureMaven(Project project, PublishExtension extension) {
        this.project = project;
        this.extension = extension;

    }

    /**
     * Fails when the publishing extension is absent, so maven-publish must be applied before any
     * configure method runs.
     */
    private void configurePublishing(Action<PublishingExtension> action) {
        project.getExtensions().configure(PublishingExtension.class, action);
    }

    /**
     * Chooses the URL from the project version at the time the action runs: "1.2.0-SNAPSHOT" goes
     * to the snapshots URL, and "1.2.0" goes to the releases URL.
     */
    public Action<? super MavenArtifactRepository> publishingRepository(MavenRepository repository) {
        return mavenRepository -> {
            mavenRepository.setName(repository.getName());
            if (project.getVersion().toString().endsWith("SNAPSHOT")) {
                mavenRepository.setUrl(repository.getSnapshotsUrl());
            } else {
                mavenRepository.setUrl(repository.getReleasesUrl());
            }

            // Credentials are set only when a user name is present; the password is passed along
            // as given.
            if (repository.getUserName() != null) {
                mavenRepository.credentials(passwordCredentials -> {
                    passwordCredentials.setUsername(repository.getUserName());
                    passwordCredentials.setPassword(repository.getPassword());
                });
            }
        };
    }

    /**
     * Configure publish.
     */
    public void configurePublish() {
        configurePublishing(publishingExtension -> {
            RepositoryHandler repositories = publishingExtension.getRepositories();
            List<MavenRepository> repositorys = extension.getRepositorys();
            // Adds one publishing repository per configured entry, in list order.
            repositorys.stream().map(this::publishingRepository).forEach(repositories::maven);
        });
    }

    /**
     * Configure easy.
     */
    public void configureEasy() {
        if (!extension.getOpenEasy()) {
            return;
        }
        configurePublishing(publishing -> {
            PublicationContainer publications = publishing.getPublications();
            NamedDomainObjectContainer<MavenPublication> mavenPublications = publications.containerWithType(MavenPublication.class);
            // The name is checked against all publications, so a publication the build script
            // already defined under this name is left untouched.
            if (publications.findByName(extension.getEasyName()) == null) {
                mavenPublications.create(extension.getEasyName(), this::configurePublication);
            }
        });
    }


    private void configurePublication(MavenPublication publication) {
        if (project.getPluginManager().hasPlugin("java")) {
            // The POM records the versions actually resolved from runtimeClasspath for API
            // dependencies, and the resolution result for runtime dependencies, instead of the
            // declared versions.
            publication.versionMapping(strategy -> strategy.usage("java-api", mappingStrategy -> mappingStrategy.fromResolutionOf("runtimeClasspath")));
            publication.versionMapping(strategy -> strategy.usage("java-runtime", VariantVersionMappingStrategy::fromResolutionResult));
            addSourcesJar(publication);
            addJavadocJar(publication);
        }
        addSoftwareComponent(publication);
        List<MavenRepository> repositorys = extension.getRepositorys();
        long count = repositorys.stream().filter(repository -> repository instanceof MavenCentralRepository).count();
        // A single Central repository anywhere in the list is enough to turn on signing.
        if (count > 0) {
            //只要有中心点,就连接 signing
            project.getPluginManager().withPlugin("signing", appliedPlugin -> {
                SigningExtension signing = project.getExtensions().getByType(SigningExtension.class);
                signing.sign(publication);
            });
        }

    }

    /**
     * When both java and java-platform are applied, java wins because it is checked last.
     */
    private void addSoftwareComponent(MavenPublication publication) {
        String name = null;
        if (project.getPluginManager().hasPlugin("java-platform")) {
            name = "javaPlatform";
        }
        if (project.getPluginManager().hasPlugin("java")) {
            name = "java";
        }
        if (name == null) {
            return;
        }
        try {
            // If the named component is not accepted, the exception is swallowed and the
            // publication continues without a component.
            publication.from(project.getComponents().getByName(name));
        } catch (InvalidUserDataException ignored) {

        }
    }

    private void addSourcesJar(MavenPublication publication) {
        TaskContainer tasks = project.getTasks();
        // An existing sourcesJar task is reused as it is; otherwise a lazily registered one packs
        // all sources of the main source set with the "sources" classifier.
        if (tasks.findByName("sourcesJar") != null) {
            //判断任务是否存在
            publication.artifact(tasks.named("sourcesJar"));
            return;
        }
        publication.artifact(
                tasks.register("sourcesJar", Jar.class, task -> {
                    task.getArchiveClassifier().set("sources");
                    JavaPluginExtension javaPluginExtension = project.getExtensions().getByType(JavaPluginExtension.class);
                    SourceSetContainer sourceSets = javaPluginExtension.getSourceSets();
                    task.from(sourceSets.getByName("main").getAllSource());
                })
        );
    }

    private void addJavadocJar(MavenPublication publication) {
        TaskContainer tasks = project.getTasks();
        // An existing javadocJar task is reused; otherwise the new jar depends on the javadoc task
        // and packs its output directory with the "javadoc" classifier.
        if (tasks.findByName("javadocJar") != null) {
            //判断任务是否存在
            publication.artifact(tasks.named("javadocJar"));
            return;
        }
        Javadoc doc = tasks.named("javadoc", Javadoc.class).getOrNull();
        publication.artifact(
                tasks.register("javadocJar", Jar.class, task -> {
                    task.getArchiveClassifier().set("javadoc");
                    task.dependsOn(doc);
                    task.from(doc.getDestinationDir());
                })
        );
    }


    /**
     * Configure repository.
     */
    public void configureRepository() {
        if (!extension.getOpenRepository()) {
            return;
        }
        // These are repositories for resolving dependencies, separate from the publishing
        // repositories configured above.
        RepositoryHandler mrepositories = project.getRepositories();
        List<MavenRepository> repositorys = extension.getRepositorys();
        repositorys.stream().map(
                                repository -> {
                                    // A Central entry contributes the local Maven repository
                                    // instead of a remote one and returns null, which the filter
                                    // below drops. Every other entry contributes two repositories.
                                    if (repository instanceof MavenCentralRepository) {
                                        mrepositories.mavenLocal();
                                        return null;
                                    }
                            return mavenArtifactRepositories(repository);
                        }
                ).filter(Objects::nonNull)
                .flatMap(Stream::of)
                .forEach(mrepositories::maven);
    }

    /**
     * Maven artifact repository actions, one for releases and one for snapshots.
     *
     * @param repository the repository
     * @return the actions
     */
    public Action<MavenArtifactRepository>[] mavenArtifactRepositories(MavenRepository repository) {
        // Names get suffixes, so an entry named "nexus" yields "nexusReleases" and
        // "nexusSNAPSHOT", which keeps the two repositories distinct.
        Action<MavenArtifactRepository> releases = mavenRepository -> {
            mavenRepository.setName(repository.getName() + "Releases");
            mavenRepository.setUrl(repository.getReleasesUrl());
            if (repository.getUserName() != null) {
                mavenRepository.credentials(passwordCredentials -> {
                    passwordCredentials.setUsername(repository.getUserName());
                    passwordCredentials.setPassword(repository.getPassword());
                });
            }
        };

        Action<MavenArtifactRepository> snapshot = mavenRepository -> {
            mavenRepository.setName(repository.getName() + "SNAPSHOT");
            mavenRepository.setUrl(repository.getSnapshotsUrl());
            if (repository.getUserName() != null) {
                mavenRepository.credentials(passwordCredentials -> {
                    passwordCredentials.setUsername(repository.getUserName());
                    passwordCredentials.setPassword(repository.getPassword());
                });
            }

        };
        return new Action[]{releases, snapshot};
    }
}
