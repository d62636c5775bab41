/*
 * Gradle plugin that finds the subprojects.gradle nearest the project directory and applies it as
 * a script. The search walks up from the project directory and stops at the root directory.
 */
package tech.elrevo.gradle.plugin.subprojects.load;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class LoadSubprojects implements Plugin<Project> {
    private final String gradleFname = "subprojects.gradle";

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    @Override
    public void apply(Project project) {
        // Stays empty when no file is found or canonicalizing fails.
        Map<String, Object> from = new LinkedHashMap<>();
        try {
            // Both paths are canonicalized so that the equality check in findLoadPath matches the
            // root directory.
            Path end = Paths.get(project.getRootDir().getCanonicalPath());
            Path path = Paths.get(project.getProjectDir().getCanonicalPath());
            String loadPath = findLoadPath(path, end);
            if (!isEmpty(loadPath)) {
                from.put("from", loadPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        project.apply(from);

    }

    // Walks up from start towards end looking for the nearest subprojects.gradle
    private String findLoadPath(Path start, Path end) {
        Path resolve = start.resolve(gradleFname);
        if (Files.exists(resolve)) {
            return resolve.toString();
        } else {
            // The walk ends at the root directory or at the filesystem top, so a file above the
            // root is never picked.
            if (start.equals(end) || start.getParent() == null) {
                return null;
            }
            return findLoadPath(start.getParent(), end);
        }
    }
}
