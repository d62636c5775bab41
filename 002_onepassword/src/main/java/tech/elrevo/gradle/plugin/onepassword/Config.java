/*
 * Reads shell mode, host and token from optional credentials properties, with fallbacks when the
 * properties or a key are absent.
 */
package tech.elrevo.gradle.plugin.onepassword;

import java.util.Optional;
import java.util.Properties;

public class Config {
    private final Optional<Properties> properties;
    public Config(Properties properties) {
        this.properties = Optional.ofNullable(properties);
    }

    /**
     * Defaults to true when there are no properties or no shell key; Boolean.parseBoolean turns
     * any value except "true" (in any case) into false, so shell=yes gives false.
     */
    public boolean isShell(){
        String shell = properties.map(props -> props.getProperty("shell", "true")).orElse(
                "true");
        return Boolean.parseBoolean(shell);
    }

    public Optional<String> getHost() {
        return properties.map(props -> props.getProperty("host", null));
    }

    public Optional<String> getToken() {
        return properties.map(props -> props.getProperty("token", null));
    }
}
