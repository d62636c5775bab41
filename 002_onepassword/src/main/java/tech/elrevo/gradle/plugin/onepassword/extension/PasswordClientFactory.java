/*
 * Name-keyed registry of password clients in which the first registration for a name wins and
 * later ones are ignored.
 */
package tech.elrevo.gradle.plugin.onepassword.extension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tech.elrevo.gradle.plugin.onepassword.client.PasswordClient;

public class PasswordClientFactory {
    /**
     * One map a factory, so each project's extension keeps its own registrations.
     */
    private final Map<String, PasswordClient> clients = new ConcurrentHashMap<>();
    private static final Object lock = new Object();

    public boolean contains(String name) {
        return clients.containsKey(name);
    }

    /**
     * Checks without the lock first, then rechecks inside it so that two concurrent registrations
     * of one name store only one client; the static lock is shared by every factory.
     */
    public void register(String name, PasswordClient passwordClient) {
        if (!contains(name)) {
            synchronized (lock) {
                if (!contains(name)) {
                    clients.put(name, passwordClient);
                }
            }
        }
    }

    public PasswordClient get(String name) {
        return clients.get(name);
    }

}
