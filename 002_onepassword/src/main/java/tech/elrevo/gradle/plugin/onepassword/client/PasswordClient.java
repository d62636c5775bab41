/*
 * Shared contract for both clients: read maps a secret reference to its value.
 */
package tech.elrevo.gradle.plugin.onepassword.client;

public interface PasswordClient {
    String TOKEN_NAME = "OP_SERVICE_ACCOUNT_TOKEN";

    String read(String instructions);
}
