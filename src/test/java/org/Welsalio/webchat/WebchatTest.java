/*
 * Runs the compiled plug-in from target/classes inside the stub Server, with a fresh temp folder
 * and a config.yml that binds the web server to localhost:18080, and checks console text and HTTP
 * status codes. Console lines, logger messages and response bodies all go to one byte buffer, so
 * the assertions compare the whole sequence in order. request keeps the last Set-Cookie value, so
 * calls after a login count as logged in. After each test the server is stopped and the port is
 * bound again to show it was released.
 */
package org.Welsalio.webchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class WebchatTest {
    @TempDir
    Path folder;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private Server server;
    /**
     * Sent before any login; it holds no webchat_session, so requests count as logged out.
     */
    private String cookie = "none=";

    private void start(String config) throws Exception {
        // Each test's extra YAML is appended after the web section, so it must start at column 0
        // as new top-level keys.
        Files.writeString(Files.createDirectories(folder.resolve("plugins/Webchat")).resolve("config.yml"), "web:\n  host: localhost\n  port: 18080\n" + config);
        server = new Server(folder, new PrintStream(console, true));
        server.load(Path.of("target/classes"));
    }

    private int request(String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:18080" + path)).header("Cookie", cookie);
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                body == null ? request.build() : request.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // Keeps only name=value before the first semicolon, dropping HttpOnly and Max-Age.
        response.headers().firstValue("Set-Cookie").ifPresent(value -> cookie = value.split(";")[0]);
        // Appending the body lets the tests search the HTML page in the console text.
        console.writeBytes(response.body().getBytes());
        return response.statusCode();
    }

    @AfterEach
    void stopFreesThePort() throws Exception {
        server.stop();
        // Binding 18080 again throws if the web server still holds the port.
        new ServerSocket(18080).close();
    }

    @Test
    void startsAndAnswersThePasswordCommand() throws Exception {
        start("");
        for (String line : new String[] {"webchat password set secret1", "player Steve webchat password", "player Steve webchat password set abc",
                "player Steve webchat password set secret1", "player Steve webchat password reset secret2", "suggest webchat", "suggest webchat password"}) {
            server.dispatch(line);
        }
        // The replies come in order: the console sender refused, the usage for missing words, a
        // 3-char password too short, then set and reset, then the two suggestion lists.
        assertEquals("""
                INFO: Webchat is listening on http://localhost:18080/
                Only players can set Webchat passwords.
                Usage: /webchat password <set|reset> <password>
                Use a password with at least 6 characters.
                Your Webchat password has been set.
                Your Webchat password has been reset.
                Suggestions: password
                Suggestions: set, reset
                """, console.toString());
    }

    @Test
    void webLogsInReadsAndWritesTheChatButRefusesBadRequests() throws Exception {
        start("");
        server.dispatch("player Steve webchat password set secret1");
        server.dispatch("chat Steve hello <b>game</b>");
        assertEquals(200, request("/", null));
        assertTrue(console.toString().contains("<title>Webchat</title>"));
        assertEquals(401, request("/messages", "hello"));
        assertEquals(401, request("/login", "Steve\nsecret2"));
        // User name matching ignores case; STEVE logs in, and the messages later show Steve.
        assertEquals(204, request("/login", "STEVE\nsecret1"));
        assertEquals(400, request("/messages", " "));
        // A blank body and a body of 257 characters are both refused with 400.
        assertEquals(400, request("/messages", "x".repeat(257)));
        console.reset();
        assertEquals(204, request("/messages", "hi from the web"));
        server.dispatch("suggest webchat");
        assertEquals(200, request("/messages", null));
        assertEquals("""
                [Webchat] <Steve>hi from the web
                Suggestions: password
                [{"source":"Minecraft","username":"Steve","message":"hello <b>game</b>","timestamp":0},\
                {"source":"Webchat","username":"Steve","message":"hi from the web","timestamp":0}]""",
                console.toString().replaceAll("\\d{13}", "0"));
    }

    @Test
    void storageThatCannotOpenDisablesThePlugin() throws Exception {
        Files.writeString(folder.resolve("file"), "");
        // A regular file named file blocks any path through file/ as a directory, so the SQLite
        // database cannot be opened.
        start("storage:\n  sqlite:\n    file: ../../file/webchat.db\n");
        server.dispatch("player Steve webchat password set secret1");
        // After the storage fails, the command is never registered.
        assertTrue(console.toString().matches("SEVERE: Could not initialize Webchat SQL storage: .*\nUnknown command: /webchat\n"));
    }

    @Test
    void portInUseDisablesThePlugin() throws Exception {
        try (ServerSocket blocker = new ServerSocket(18080)) {
            start("");
        }
        assertTrue(console.toString().startsWith("SEVERE: Could not start Webchat web server: "));
    }

    @Test
    void mysqlStoresAndResetsPasswords() throws Exception {
        start("storage:\n  type: mysql\n  mysql: {host: localhost}\n");
        server.dispatch("player Alex webchat password set first-password");
        server.dispatch("player Alex webchat password reset second-password");
        // After reset the old password is refused and the lower-case name still matches.
        assertEquals(401, request("/login", "alex\nfirst-password"));
        assertEquals(204, request("/login", "alex\nsecond-password"));
    }
}
