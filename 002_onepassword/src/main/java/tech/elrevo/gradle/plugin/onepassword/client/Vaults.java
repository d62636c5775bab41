package tech.elrevo.gradle.plugin.onepassword.client;

/**
 * A vault as listed by the Connect server.
 */
public class Vaults {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
