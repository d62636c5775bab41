/*
 * Backs the onePasswordShell build-script block. Its configuration methods build a shell or server
 * client and register it by name in this extension's factory, and the String overloads read a
 * reference through the registered client.
 */
package tech.elrevo.gradle.plugin.onepassword.extension;

import org.gradle.api.Action;
import org.gradle.api.model.ObjectFactory;

import tech.elrevo.gradle.plugin.onepassword.client.PasswordClient;
import tech.elrevo.gradle.plugin.onepassword.client.PasswordConnectClient;
import tech.elrevo.gradle.plugin.onepassword.client.PasswordShellClient;

public class OnePasswordExtension {
    private final PasswordClientFactory passwordClientFactory = new PasswordClientFactory();
    private final ObjectFactory objectFactory;

    public OnePasswordExtension(ObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }

    public void connect(Action<ConnectExtension> closure) {
        // The object factory creates the ConnectExtension, and the action fills it before url and
        // token are read.
        ConnectExtension connectExtension = objectFactory.newInstance(ConnectExtension.class);
        closure.execute(connectExtension);
        // Registration is first-wins, so a later connect block of the same project does not
        // replace the client.
        passwordClientFactory.register("Connect", new PasswordConnectClient(connectExtension.getUrl(), connectExtension.getToken()));
    }


    /**
     * Both shell overloads register under Shell, so whichever runs first decides which token is
     * used.
     */
    public void shell() {
        passwordClientFactory.register("Shell", new PasswordShellClient());
    }

    public void shell(Action<ShellExtension> closure) {
        ShellExtension shellExtension = objectFactory.newInstance(ShellExtension.class);
        closure.execute(shellExtension);
        passwordClientFactory.register("Shell", new PasswordShellClient(shellExtension.getToken()));
    }


    /**
     * The matching shell or connect block must run first; otherwise get returns null and read
     * throws a NullPointerException.
     */
    public String shell(String instructions) {
        PasswordClient client = passwordClientFactory.get("Shell");
        return client.read(instructions);
    }

    public String connect(String instructions) {
        PasswordClient client = passwordClientFactory.get("Connect");
        return client.read(instructions);
    }

}
