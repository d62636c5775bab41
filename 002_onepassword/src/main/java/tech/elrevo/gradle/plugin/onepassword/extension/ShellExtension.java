package tech.elrevo.gradle.plugin.onepassword.extension;

/**
 * The shell block: the service account token handed to "op".
 */
public class ShellExtension {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
