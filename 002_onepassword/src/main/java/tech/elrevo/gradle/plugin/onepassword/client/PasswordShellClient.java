/*
 * Reads secrets by running op read for each reference and returning its standard output, memoised
 * per reference string. exec picks cmd /c on Windows and a direct process elsewhere, and passes
 * the token through the child environment. It then waits for exit and turns a non-zero code into a
 * build error.
 */
package tech.elrevo.gradle.plugin.onepassword.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.gradle.api.InvalidUserDataException;

public class PasswordShellClient implements PasswordClient {
    private final String token;

    private final Map<String, String> cache = new ConcurrentHashMap<>();


    /**
     * Takes the token from the OP_SERVICE_ACCOUNT_TOKEN environment variable, which is null when
     * unset.
     */
    public PasswordShellClient() {
        this(System.getenv(TOKEN_NAME));
    }

    public PasswordShellClient(String token) {
        this.token = token;
    }

    @Override
    public String read(String instructions) {
        // Output is cached even when empty, so a read that produced nothing is not retried; a
        // failed read throws and is not cached.
        return cache.computeIfAbsent(instructions, k -> {
            return exec(new String[]{"op", "read", k});
        });
    }

    private String exec(String[] cmd) {
        // The space-joined form is only used by cmd /c, which parses it as one command line.
        String command = String.join(" ", cmd);
        String os = System.getProperty("os.name");
        ProcessBuilder processBuilder;
        String charSet;
        if (os.toLowerCase().contains("win")) {
            processBuilder = new ProcessBuilder("cmd", "/c", command);
            charSet = "gbk";
        } else {
            // run the command directly so the arguments are not interpreted by a shell
            processBuilder = new ProcessBuilder(cmd);
            charSet = "utf-8";
        }
        // With no token the child keeps the inherited environment unchanged.
        if (token != null) {
            Map<String, String> environment = processBuilder.environment();
            environment.put(TOKEN_NAME, token);
        }
        try {
            Process process = processBuilder.start();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), charSet));
            String line = "";
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are rejoined with \n and the final line break is dropped, so output
                // "abc\n" yields "abc".
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("\n");
                }
                stringBuilder.append(line);
            }
            bufferedReader.close();
            // A failing op raises with what it wrote to stderr.
            if (process.waitFor() != 0) {
                throw new InvalidUserDataException(new String(process.getErrorStream().readAllBytes(), charSet).trim());
            }
            return stringBuilder.toString();
        } catch (IOException | InterruptedException e) {
            // Start, read and interrupt failures all surface as InvalidUserDataException carrying
            // only the exception message.
            throw new InvalidUserDataException(e.getMessage());
        }
    }

}
