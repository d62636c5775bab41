/*
 * Runs one build of six subprojects, each exercising one case: a library with a custom publication
 * name, a snapshot, publishing turned off, a platform with a catalog and a bom, a consumer of that
 * platform, and a project with remote repositories that is inspected but never published. A
 * taskGraph hook prints facts about publications, repositories, credentials and signing tasks.
 * Every test then asserts on that shared output or on files under releases and snapshots in the
 * temp directory.
 */
package tech.elrevo.gradle.plugin.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs one real multi-project build through stubs/gradle with the plugins from target/classes; each test
 * checks one job on what it published and printed.
 */
class MavenPluginsTest {
    /**
     * This closure text follows repository or mavenCentral in several scripts. Both URLs point
     * into the build root, so published files land where released() looks.
     */
    private static final String LOCAL = "{ name = 'local'; releasesUrl = rootProject.file('releases');"
            + " snapshotsUrl = rootProject.file('snapshots') }\n";

    @TempDir
    static Path dir;
    static String output;

    private static void write(String path, String text) throws IOException {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @BeforeAll
    static void build() throws Exception {
        write("settings.gradle", "include 'lib', 'snap', 'off', 'platform', 'app', 'central'\n");
        // target/classes and ../stubs/gradle are resolved from the JVM's working directory, so the
        // tests run the freshly compiled plugins only when started from the module directory.
        // deps(publish) collected one level further reaches the tasks where signing shows up.
        write("build.gradle", "buildscript { dependencies { classpath files('"
                + new File("target/classes").getAbsolutePath() + "') } }\n"
                + "subprojects { group = 'org.example'; version = '1.0.0' }\n"
                + "gradle.taskGraph.whenReady {\n"
                + "    def deps = { t -> t.taskDependencies.getDependencies(t) }\n"
                + "    def central = project(':central')\n"
                + "    println \"lib: ${project(':lib').publishing.publications*.name} ${project(':lib').tasks.findByName('signLibPublication')}\"\n"
                + "    println \"snap: ${project(':snap').tasks.findByName('signMavenPublication')}\"\n"
                + "    println \"off: ${project(':off').publishing.publications*.name}\"\n"
                + "    println \"central repositories: ${central.repositories*.name}\"\n"
                + "    println \"central credentials: ${central.publishing.repositories.collect { it.name + '=' + it.credentials.username + '/' + it.credentials.password }}\"\n"
                + "    println \"central publish runs: ${deps(central.tasks.publish).collectMany { deps(it) }*.name}\"\n"
                + "}\n");
        // Its text should come back as the marker.txt entry inside lib's sources jar.
        write("lib/marker.txt", "reused\n");
        write("lib/src/main/java/demo/Hello.java", "package demo;\n/** Hello. */\npublic class Hello {}\n");
        // stubs/gradle can't compile, but javadoc runs on the sources alone.
        write("lib/build.gradle", "apply plugin: 'java'\napply plugin: 'signing'\ncompileJava.enabled = false\n"
                + "apply plugin: 'tech.elrevo.maven-easy-publish'\n"
                + "tasks.register('sourcesJar', Jar) { archiveClassifier = 'sources'; from 'marker.txt' }\n"
                + "publishConfig { easyName = 'lib'; repository " + LOCAL + "}\n");
        // A snapshot version with a mavenCentral entry but no signing plugin: it must reach only
        // the snapshots URL and have no signing task.
        write("snap/build.gradle", "apply plugin: 'java'\napply plugin: 'tech.elrevo.maven-easy-publish'\n"
                + "version = '1.0.0-SNAPSHOT'\npublishConfig { mavenCentral " + LOCAL + "}\n");
        write("off/build.gradle", "apply plugin: 'java'\napply plugin: 'tech.elrevo.maven-easy-publish'\n"
                + "publishConfig { openEasy = false; repository " + LOCAL + "}\n");
        // The catalog gives xlib, whose two modules share version 1.2, plus a standalone ylib. The
        // bom block adds z at 3.0 and the constraints add org.c:c:4.0, and all of them are
        // expected in the platform's POM.
        write("platform/build.gradle", "apply plugin: 'java-platform'\napply plugin: 'version-catalog'\n"
                + "apply plugin: 'tech.elrevo.maven-easy-publish'\n"
                + "apply plugin: 'tech.elrevo.java-platform-maven-config'\n"
                + "apply plugin: 'tech.elrevo.version-catalog-maven-config'\n"
                + "publishConfig { repository " + LOCAL + "}\n"
                + "dependencies { apiEnforced project(':lib'); constraints { api 'org.c:c:4.0' } }\n"
                + "catalog { versionCatalog {\n"
                + "    version('xlib', '1.2')\n"
                + "    library('xlib-core', 'org.x', 'core').versionRef('xlib')\n"
                + "    library('xlib-api', 'org.x', 'api').versionRef('xlib')\n"
                + "    library('ylib', 'org.y:y:2.0')\n"
                + "} }\n"
                + "bom { library('z', '3.0') { group('org.z') { modules = ['a'] } } }\n");
        // The report prints every resolved component of app, where project :lib must appear
        // because the platform declares it through apiEnforced.
        write("app/build.gradle", "apply plugin: 'java'\n"
                + "dependencies { implementation enforcedPlatform(project(':platform')) }\n"
                + "tasks.register('report') { doLast {\n"
                + "    println \"app: ${configurations.runtimeClasspath.incoming.resolutionResult.allComponents*.id}\"\n"
                + "} }\n");
        // No task of this project is requested, so the remote URLs are only printed by the hook
        // and never contacted. The mavenCentral entry has no user name, while corp has one.
        write("central/build.gradle", "apply plugin: 'java-platform'\napply plugin: 'signing'\n"
                + "apply plugin: 'tech.elrevo.maven-easy-publish'\n"
                + "publishConfig {\n"
                + "    openRepository = true\n"
                + "    mavenCentral { name = 'central'; releasesUrl = 'https://central.example/releases'; snapshotsUrl = 'https://central.example/snapshots' }\n"
                + "    repository { name = 'corp'; releasesUrl = 'https://corp.example/releases'; snapshotsUrl = 'https://corp.example/snapshots'; userName = 'u'; password = 'p' }\n"
                + "}\n");
        // Quiet mode keeps the output down to the println lines, and stderr is merged into it so a
        // failure shows in the assertion message.
        Process process = new ProcessBuilder("../stubs/gradle", "-q", "-p", dir.toString(),
                ":lib:publish", ":snap:publish", ":off:publish", ":platform:publish", ":app:report")
                .redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the whole class, because every test reads this one build.
        assertEquals(0, process.waitFor(), output);
    }

    /**
     * For lib and .pom this yields releases/org/example/lib/1.0.0/lib-1.0.0.pom, the Maven layout
     * for group org.example.
     */
    private static Path released(String project, String file) {
        return dir.resolve("releases/org/example/" + project + "/1.0.0/" + project + "-1.0.0" + file);
    }

    @Test
    void publishesAJavaProjectToTheRepositoryOfItsVersion() throws Exception {
        for (String file : new String[]{".jar", ".pom", ".module"}) {
            assertTrue(Files.exists(released("lib", file)), file);
        }
        try (ZipFile javadoc = new ZipFile(released("lib", "-javadoc.jar").toFile())) {
            assertNotNull(javadoc.getEntry("demo/Hello.html"));
        }
        try (ZipFile sources = new ZipFile(released("lib", "-sources.jar").toFile())) {
            assertNotNull(sources.getEntry("marker.txt"));
        }
        assertTrue(output.contains("lib: [lib]"), output);
        // The snapshot version must go to the snapshots URL alone.
        assertTrue(Files.exists(dir.resolve("snapshots/org/example/snap/1.0.0-SNAPSHOT")));
        assertTrue(Files.notExists(dir.resolve("releases/org/example/snap")));
        assertTrue(output.contains("off: []"), output);
    }

    @Test
    void publishesAPlatformFromItsComponent() {
        assertTrue(Files.exists(released("platform", ".module")));
        // A platform publishes its module file but no jar.
        assertTrue(Files.notExists(released("platform", ".jar")));
    }

    @Test
    void givesCredentialsOnlyWhereAUserNameIsSet() {
        assertTrue(output.contains("central credentials: [central=null/null, corp=u/p]"), output);
    }

    @Test
    void addsTheRepositoriesForResolution() {
        // The mavenCentral entry adds MavenLocal instead of its URLs, and corp adds one repository
        // per URL, named corp plus Releases or SNAPSHOT.
        assertTrue(output.contains("central repositories: [MavenLocal, corpReleases, corpSNAPSHOT]"), output);
    }

    @Test
    void signsOnlyWithAMavenCentralEntryAndTheSigningPlugin() {
        // (?s) lets .* cross lines, while [^\n]* keeps the match on the printed line, so the
        // signing task must be among central's publish dependencies.
        assertTrue(output.matches("(?s).*central publish runs: [^\n]*signMavenPublication.*"), output);
        // lib has the signing plugin but only a plain repository entry, so findByName prints null.
        assertTrue(output.contains("lib: [lib] null"), output);
        assertTrue(output.contains("snap: null"), output);
    }

    @Test
    void enforcesWhatApiEnforcedDeclares() {
        assertTrue(output.contains("project :lib"), output);
    }

    @Test
    void writesTheVersionCatalogAsABom() throws Exception {
        assertTrue(Files.exists(released("platform", ".toml")));
        String pom = Files.readString(released("platform", ".pom"));
        // Whitespace is stripped so the expected fragments match whatever the POM's indentation;
        // z, from the bom block, must precede xlib in properties.
        String compact = pom.replaceAll("\\s", "");
        assertTrue(compact.contains("<properties><z.version>3.0</z.version><xlib.version>1.2</xlib.version></properties>"), pom);
        assertTrue(compact.contains("<groupId>org.c</groupId><artifactId>c</artifactId><version>4.0</version>"), pom);
        assertTrue(compact.contains("<groupId>org.z</groupId><artifactId>a</artifactId><version>${z.version}</version>"), pom);
        assertTrue(compact.contains("<groupId>org.x</groupId><artifactId>api</artifactId><version>${xlib.version}</version>"), pom);
        assertTrue(compact.contains("<groupId>org.x</groupId><artifactId>core</artifactId><version>${xlib.version}</version>"), pom);
        assertTrue(compact.contains("<groupId>org.y</groupId><artifactId>y</artifactId><version>2.0</version>"), pom);
        // Splitting on the tag counts its occurrences, so the POM must hold exactly one section.
        assertEquals(1, pom.split("<dependencyManagement>").length - 1, pom);
    }
}
