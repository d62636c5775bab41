/*
 * Collects one project's publishConfig settings. Each repository or mavenCentral call creates an
 * entry of that type, lets the script's closure fill it, and appends it in call order to a list.
 * getRepositorys returns that same list, not a copy, so callers see later additions. Two flags and
 * a publication name, each with a default, steer the rest of the publishing setup.
 */
package tech.elrevo.gradle.plugin.maven.publish.extension;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Action;
import org.gradle.api.Project;

/**
 * The publishConfig block: the easy publication and the repositories to publish to.
 */
public class PublishExtension {
    private final Project project;
    private final List<MavenRepository> repositorys = new ArrayList<>();
    /**
     * This is true by default; the tests' off project sets it to false and then has no
     * publications at all.
     */
    private boolean openEasy = true;
    /**
     * Name of the easy publication; the lib test sets it to lib and sees one publication with that
     * name.
     */
    private String easyName = "maven";
    private boolean openRepository = false;

    public PublishExtension(Project project) {
        this.project = project;
    }

    public void repository(Action<? super MavenRepository> action) {
        add(MavenRepository.class, action);
    }

    public void mavenCentral(Action<? super MavenCentralRepository> action) {
        add(MavenCentralRepository.class, action);
    }

    // Created by Gradle so that a closure in the build script sets the repository's properties.
    private <T extends MavenRepository> void add(Class<T> type, Action<? super T> action) {
        T repository = project.getObjects().newInstance(type);
        action.execute(repository);
        // Duplicates are kept, so two entries with the same name both stay in the list.
        repositorys.add(repository);
    }

    public List<MavenRepository> getRepositorys() {
        return repositorys;
    }

    public boolean getOpenEasy() {
        return openEasy;
    }

    public void setOpenEasy(boolean openEasy) {
        this.openEasy = openEasy;
    }

    public String getEasyName() {
        return easyName;
    }

    public void setEasyName(String easyName) {
        this.easyName = easyName;
    }

    public boolean getOpenRepository() {
        return openRepository;
    }

    public void setOpenRepository(boolean openRepository) {
        this.openRepository = openRepository;
    }
}
