/*
 * A plain mutable bean for one publish target as a build script fills it in: a name, one URL for
 * release versions, another for snapshot versions, and an optional user name and password.
 * PublishExtension creates it through Gradle's object factory, and then the script's closure sets
 * its properties.
 */
package tech.elrevo.gradle.plugin.maven.publish.extension;

/**
 * A Maven repository to publish to: one URL for releases, one for snapshots, and optional credentials.
 */
public class MavenRepository {
    private String name;
    /**
     * This is typed as Object so that a script can give a File, as the tests' local entries do, or
     * a String URL.
     */
    private Object releasesUrl;
    private Object snapshotsUrl;
    private String userName;
    private String password;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getReleasesUrl() {
        return releasesUrl;
    }

    public void setReleasesUrl(Object releasesUrl) {
        this.releasesUrl = releasesUrl;
    }

    public Object getSnapshotsUrl() {
        return snapshotsUrl;
    }

    public void setSnapshotsUrl(Object snapshotsUrl) {
        this.snapshotsUrl = snapshotsUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
