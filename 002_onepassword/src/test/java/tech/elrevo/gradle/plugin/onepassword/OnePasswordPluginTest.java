/*
 * Runs two builds against one vault JSON file: a shell build, whose properties files supply the
 * token, and an env build. In the env build the token comes from the environment, and its sub
 * project lacks a host, which makes the build exit with 1. An HTTP server process started
 * beforehand serves the same file, and its port is written into both builds' scripts. Each build's
 * output is kept in a static field, and the tests only search those strings for printed values and
 * error messages.
 */
package tech.elrevo.gradle.plugin.onepassword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs real builds through stubs/gradle with the plugin from target/classes, "op" from stubs/ on the PATH
 * and the Connect stand-in, both reading one vault file.
 */
class OnePasswordPluginTest {
    /**
     * The op command on the PATH and the server both read this file through OP_STUB_DATA. It holds
     * one item with three fields, two of which share a label and differ by section.
     */
    private static final String VAULT = "{\"token\": \"t0k\", \"vaults\": [{\"id\": \"v1\", \"name\": \"Build\","
            + " \"items\": [{\"id\": \"i1\", \"title\": \"Maven\", \"fields\": ["
            + "{\"id\": \"f1\", \"label\": \"password\", \"value\": \"s3cret\"},"
            + "{\"id\": \"f3\", \"label\": \"signingKey\", \"value\": \"k3y\"},"
            + "{\"id\": \"f2\", \"label\": \"password\", \"value\": \"other\", \"section\": {\"id\": \"s1\", \"label\": \"Central\"}}]}]}]}";

    @TempDir
    static Path dir;
    static Process connect;
    static String fileToken;
    static String envToken;

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Each build runs the help task with the stubs directory first on PATH so that op resolves
     * there. The expected exit status is asserted with the output as the message.
     */
    private static String gradle(Path build, String token, int status) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("../stubs/gradle", "-q", "-p", build.toString(), "help")
                .redirectErrorStream(true);
        builder.environment().put("PATH", new File("../stubs").getCanonicalPath() + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("OP_STUB_DATA", dir.resolve("vault.json").toString());
        builder.environment().put("OP_SERVICE_ACCOUNT_TOKEN", token);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(status, process.waitFor(), output);
        return output;
    }

    @BeforeAll
    static void build() throws Exception {
        write(dir.resolve("vault.json"), VAULT);
        // Given 0, the server's first output line is read as its port.
        ProcessBuilder server = new ProcessBuilder("../stubs/onepassword-connect", "0");
        server.environment().put("OP_STUB_DATA", dir.resolve("vault.json").toString());
        connect = server.start();
        String host = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(connect.getInputStream())).readLine();
        // The plugin with the jars it needs beside Gradle's own.
        String files = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(path -> path.contains("fastjson2") || path.contains("okhttp") || path.contains("okio"))
                .map(path -> "'" + path + "', ").collect(Collectors.joining("", "buildscript { dependencies { classpath files(",
                        "'" + new File("target/classes").getAbsolutePath() + "') } }\n"));

        Path shell = dir.resolve("shell");
        write(shell.resolve("settings.gradle"), "include 'sub'\n");
        // The shell root holds two files: gradle/ has shell=true with a token, and the root file
        // says shell=false. The expected output shows reads going through op, so the gradle/ file
        // is the one that takes effect.
        write(shell.resolve("gradle/gradle.onePassword.properties"), "shell=true\ntoken=t0k\n");
        write(shell.resolve("gradle.onePassword.properties"), "shell=false\n");
        // The script reads a plain field, then a missing field whose exception message is printed,
        // then a sectioned field through the shell block. The connect block's token is never used
        // for a read here.
        write(shell.resolve("build.gradle"), files + "apply plugin: 'tech.elrevo.onepassword'\n"
                + "println 'shell: ' + onePassword.read('op://Build/Maven/password')\n"
                + "try { onePassword.read('op://Build/Maven/none') } catch (e) { println 'no field: ' + e.message }\n"
                + "onePasswordShell.shell { token = 't0k' }\n"
                + "println 'shell block: ' + onePasswordShell.shell('op://Build/Maven/Central/password')\n"
                + "onePasswordShell.connect { url = '" + host + "'; token = 'unused' }\n");
        // The sub project's own file switches it to connect mode with a host and a token.
        write(shell.resolve("sub/gradle.onePassword.properties"), "shell=false\nhost=" + host + "\ntoken=t0k\n");
        // The first read's reference falls in the same hash bin as its vault's.
        write(shell.resolve("sub/build.gradle"), "apply plugin: 'tech.elrevo.onepassword'\n"
                + "println 'connect: ' + onePassword.read('op://Build/Maven/signingKey') + ' '"
                + " + onePassword.read('op://Build/Maven/password') + ' '"
                + " + onePassword.read('op://Build/Maven/Central/password')\n"
                + "onePasswordShell.connect { url = '" + host + "'; token = 't0k' }\n"
                + "println 'connect block: ' + onePasswordShell.connect('op://Build/Maven/password')\n");
        // The environment token is wrong, so the shell reads can only succeed with the file's
        // token.
        fileToken = gradle(shell, "wrong", 0);

        Path env = dir.resolve("env");
        write(env.resolve("settings.gradle"), "include 'sub'\n");
        // With no properties file at this root, the token given to op can only come from
        // OP_SERVICE_ACCOUNT_TOKEN; shell() with no block reads a field by its id.
        write(env.resolve("build.gradle"), files + "apply plugin: 'tech.elrevo.onepassword'\n"
                + "println 'env shell: ' + onePassword.read('op://Build/Maven/password')\n"
                + "onePasswordShell.shell()\n"
                + "println 'shell(): ' + onePasswordShell.shell('op://Build/Maven/f1')\n");
        // No host line here, so connect mode must fail and the whole build is expected to exit
        // with 1.
        write(env.resolve("sub/gradle.onePassword.properties"), "shell=false\ntoken=t0k\n");
        write(env.resolve("sub/build.gradle"), "apply plugin: 'tech.elrevo.onepassword'\n");
        envToken = gradle(env, "t0k", 1);
    }

    @AfterAll
    static void stop() {
        connect.destroy();
    }

    @Test
    void readsThroughOpWithTheTokenOfTheFirstFileElseOfTheEnvironment() {
        assertTrue(fileToken.contains("shell: s3cret\n"), fileToken);
        assertTrue(envToken.contains("env shell: s3cret\n"), envToken);
        // A missing field surfaces as an exception whose message names the reference.
        assertTrue(fileToken.contains("no field: [ERROR] nothing matches op://Build/Maven/none\n"), fileToken);
    }

    @Test
    void readsThroughConnectWithAndWithoutASection() {
        // signingKey, password without a section, and Central/password must give three different
        // values through the server.
        assertTrue(fileToken.contains("connect: k3y s3cret other\n"), fileToken);
    }

    @Test
    void failsInConnectModeWithoutAHost() {
        assertTrue(envToken.contains("No host found in properties file"), envToken);
    }

    @Test
    void readsThroughTheOnePasswordShellBlock() {
        assertTrue(fileToken.contains("shell block: other\n"), fileToken);
        assertTrue(fileToken.contains("connect block: s3cret\n"), fileToken);
        assertTrue(envToken.contains("shell(): s3cret\n"), envToken);
    }
}
