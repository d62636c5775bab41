package tech.elrevo.gradle.plugin.onepassword.client;

/**
 * An item as listed by the Connect server.
 */
public class Items {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
