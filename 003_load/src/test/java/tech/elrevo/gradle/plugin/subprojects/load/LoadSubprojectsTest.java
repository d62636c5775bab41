/*
 * Checks which subprojects.gradle script each subproject gets. With none present, nothing prints.
 * With one at the root and one in libs, app takes the root's, libs and libs:core take the libs
 * one, and the root script never reaches libs projects. The gradle helper rewrites the settings
 * and build scripts on every call, so a second run in the same temp directory picks up the files
 * written between calls.
 */
package tech.elrevo.gradle.plugin.subprojects.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs real multi-project builds through stubs/gradle with the plugin from target/classes.
 */
class LoadSubprojectsTest {
    /**
     * A per-test instance field, so each test gets a fresh directory.
     */
    @TempDir
    Path dir;

    private void write(String path, String text) throws IOException {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private String gradle() throws IOException, InterruptedException {
        // The project directories are created up front so both subprojects have a folder even
        // before any script exists.
        Files.createDirectories(dir.resolve("app"));
        Files.createDirectories(dir.resolve("libs/core"));
        write("settings.gradle", "include 'app', 'libs:core'\n");
        write("build.gradle", "buildscript { dependencies { classpath files('"
                + new File("target/classes").getAbsolutePath() + "') } }\n"
                + "subprojects { apply plugin: 'tech.elrevo.subprojects-load' }\n");
        Process process = new ProcessBuilder("../stubs/gradle", "-q", "-p", dir.toString(), "help")
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    @Test
    void appliesTheNearestFileOrNothing() throws Exception {
        // The first run has no subprojects.gradle anywhere and must still succeed without printing
        // any such line.
        assertFalse(gradle().contains("file in"));

        write("subprojects.gradle", "println \"root file in ${project.path}\"\n");
        write("libs/subprojects.gradle", "println \"libs file in ${project.path}\"\n");
        String output = gradle();
        assertTrue(output.contains("root file in :app\n"), output);
        assertTrue(output.contains("libs file in :libs\n"), output);
        assertTrue(output.contains("libs file in :libs:core\n"), output);
        assertFalse(output.contains("root file in :libs"), output);
    }
}
