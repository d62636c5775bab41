package tech.elrevo.gradle.plugin.onepassword.extension;

/**
 * The connect block: the URL of a 1Password Connect server and its token.
 */
public class ConnectExtension {
    private String url;
    private String token;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
