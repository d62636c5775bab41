package tech.elrevo.gradle.plugin.onepassword;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.elrevo.gradle.plugin.onepassword.client.PasswordClient;
import tech.elrevo.gradle.plugin.onepassword.client.PasswordConnectClient;
import tech.elrevo.gradle.plugin.onepassword.client.PasswordShellClient;
import tech.elrevo.gradle.plugin.onepassword.extension.OnePasswordExtension;

public class OnePasswordPlugin implements Plugin<Project> {
    public static final String DEFAULT_PASSPHRASE_CREDENTIALS_FILE = "gradle.onePassword.properties";
    public static final String DEFAULT_PASSPHRASE = ">>Default passphrase to encrypt passwords!<<";
    public static final String EXTENSION_NAME = "onePassword";
    public static final String EXTENSION_NAME_SHELL = "onePasswordShell";
    private final static Logger LOGGER = LoggerFactory.getLogger(OnePasswordPlugin.class);

    @Override
    public void apply(Project project) {
        // Null when none of the candidate locations exists.
        File propertiesFile = findOnePasswordPropertiesFile(project, DEFAULT_PASSPHRASE_CREDENTIALS_FILE);
        Properties properties = loadCredentials(propertiesFile);
        Config config = new Config(properties);
        PasswordClient passwordClient;
        // Shell mode: a token from the file wins over the OP_SERVICE_ACCOUNT_TOKEN environment
        // variable; both may be absent, leaving the token null.
        if (config.isShell()) {
            passwordClient = new PasswordShellClient(config.getToken().orElseGet(() -> System.getenv(PasswordClient.TOKEN_NAME)));
        } else {
            // Connect mode needs both host and token in the file; either one missing fails the
            // build while the plugin is applied.
            passwordClient = new PasswordConnectClient(config.getHost().orElseThrow(() -> new IllegalStateException("No host found in properties file")),
                    config.getToken().orElseThrow(() -> new IllegalStateException("No token found in properties file")));
        }
        // Exposed to build scripts as the extra property "onePassword".
        project.getExtensions().getExtraProperties().set(OnePasswordPlugin.EXTENSION_NAME, passwordClient);
        project.getExtensions().create(OnePasswordPlugin.EXTENSION_NAME_SHELL, OnePasswordExtension.class, project.getObjects());
    }

    /**
     * Loads the password credentials from the specified properties file.
     *
     * @param credentialsFile the file with the properties
     * @return a properties object with the credentials
     */
    private Properties loadCredentials(File credentialsFile) {
        // Returns null rather than empty Properties, so Config treats the file as absent.
        if (credentialsFile == null) {
            return null;
        }
        Properties properties = new Properties();
        // A read failure only logs a warning; whatever was loaded, possibly nothing, is still
        // returned.
        try (InputStream stream = credentialsFile.toURI().toURL().openStream()) {
            properties.load(stream);
        } catch (Exception e) {
            LOGGER.warn("Could not load credentials from file " + credentialsFile.getAbsolutePath(),
                    e);
        }
        return properties;
    }
    /**
     * Finds the passphrase credentials file.
     *
     * @param project          the gradle project
     * @param filename         the filename of the properties
     * @return the file or null if no file is found
     */
    private File findOnePasswordPropertiesFile(Project project, String filename) {
        // Search order: project dir (only when it differs from the root), root gradle/ folder,
        // root dir, Gradle user home.
        List<File> files = new ArrayList<>(3);
        // Check in project project dir
        File buildFile = project.getBuildFile();
        File projectDir = buildFile.getParentFile();
        File rootDir = project.getRootDir();
        if (!projectDir.equals(rootDir)) {
            files.add(new File(projectDir, filename));
        }
        // Check gradle folder in root project
        files.add(new File(rootDir, "gradle/" + filename));
        // Check root project folder
        files.add(new File(rootDir, filename));
        // Check user gradle folder
        File gradleUserHomeDir = project.getGradle().getGradleUserHomeDir();
        files.add(new File(gradleUserHomeDir, filename));
        // Return the first file that exists
        return findFirstFile(files);
    }

    /**
     * Returns the first file in list order that exists, so earlier locations take precedence; null
     * if none exists.
     */
    private File findFirstFile(List<File> files) {
        for (File file : files) {
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }
}
