/*
 * Serves the web chat with the JDK's built-in HTTP server, and one handler routes every request.
 * GET / returns a page filled once from a template, POST /login checks a password and issues a
 * session cookie, and GET or POST /messages reads the chat history as JSON or sends a line into
 * the game. Sessions live only in memory, keyed by a random token and checked against their expiry
 * time on each request. stop does nothing if start never ran.
 */
package org.Welsalio.webchat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class WebchatHttpServer {
    /**
     * Matches the double quote, the backslash and control characters U+0000 to U+001F, which JSON
     * requires escaped inside a string.
     */
    private static final Pattern JSON_SPECIAL = Pattern.compile("[\"\\\\\\x00-\\x1f]");

    private final Webchat plugin;
    private final PasswordStore passwordStore;
    private final ChatHistory chatHistory;
    private final WebchatSettings settings;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final String page;
    private HttpServer server;

    private record Session(String username, long expiresAt) {
    }

    WebchatHttpServer(Webchat plugin, PasswordStore passwordStore, ChatHistory chatHistory, WebchatSettings settings) throws IOException {
        this.plugin = plugin;
        this.passwordStore = passwordStore;
        this.chatHistory = chatHistory;
        this.settings = settings;
        // The template's placeholders are filled in order: four HTML-escaped texts, then the
        // maximum message length and the poll interval; a missing resource gives a null stream and
        // readAllBytes throws.
        try (InputStream template = WebchatHttpServer.class.getResourceAsStream("/webchat.html")) {
            page = new String(template.readAllBytes(), StandardCharsets.UTF_8).formatted(escapeHtml(settings.pageTitle()), escapeHtml(settings.loginTitle()),
                    escapeHtml(settings.chatTitle()), escapeHtml(settings.messagePlaceholder()), settings.maxMessageLength(), settings.pollIntervalMillis());
        }
    }

    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(settings.webHost(), settings.webPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Session session = session(exchange);
            if (route.equals("GET /")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                send(exchange, 200, page);
            } else if (route.equals("POST /login")) {
                login(exchange, body);
            } else if (!route.matches("(GET|POST) /messages")) {
                send(exchange, 404, "Not found.");
            } else if (session == null) {
                send(exchange, 401, "Log in first.");
            } else if (route.startsWith("GET")) {
                // Builds the JSON array by hand, one object per history entry; an empty history
                // gives [].
                send(exchange, 200, chatHistory.snapshot().stream()
                        .map(message -> "{\"source\":%s,\"username\":%s,\"message\":%s,\"timestamp\":%d}".formatted(
                                quoteJson(message.source()), quoteJson(message.username()), quoteJson(message.message()), message.timestamp()))
                        .collect(Collectors.joining(",", "[", "]")));
            } else if (body.isBlank() || body.length() > settings.maxMessageLength()) {
                send(exchange, 400, "Empty or too long.");
            } else {
                plugin.broadcastWebMessage(session.username(), body);
                send(exchange, 204, "");
            }
        }
    }

    private void login(HttpExchange exchange, String body) throws IOException {
        // The body is the user name, a newline, then the password, as in "Steve\nsecret1"; limit 2
        // keeps later newlines inside the password, and a body with no newline is tried with an
        // empty password.
        String[] credentials = body.split("\n", 2);
        Optional<String> username;
        try {
            username = passwordStore.authenticate(credentials[0], credentials.length == 2 ? credentials[1] : "");
        } catch (SQLException exception) {
            throw new IOException(exception);
        }
        if (username.isEmpty()) {
            send(exchange, 401, "Wrong user name or password.");
            return;
        }

        String token = UUID.randomUUID().toString();
        // The long multiply keeps the arithmetic from overflowing; 24 hours gives 86,400 seconds,
        // so the cookie's Max-Age and the server-side expiry 86,400,000 ms from now agree.
        long sessionSeconds = settings.sessionHours() * 3600L;
        sessions.put(token, new Session(username.get(), System.currentTimeMillis() + sessionSeconds * 1000));
        exchange.getResponseHeaders().add("Set-Cookie", "webchat_session=" + token + "; HttpOnly; Max-Age=" + sessionSeconds);
        send(exchange, 204, "");
    }

    private Session session(HttpExchange exchange) {
        // A missing Cookie header becomes the text "null", which never matches; \b stops names
        // such as xwebchat_session from matching, and UUID tokens fit [\w-]+.
        Matcher cookie = Pattern.compile("\\bwebchat_session=([\\w-]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        Session session = cookie.find() ? sessions.get(cookie.group(1)) : null;
        return session != null && session.expiresAt() > System.currentTimeMillis() ? session : null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Content length must be the UTF-8 byte count, and -1 declares no body for empty responses
        // such as 204.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String escapeHtml(String value) {
        return escape(value, Pattern.compile("[&<>\"']"), "&#%d;");
    }

    private static String quoteJson(String value) {
        return "\"" + escape(value, JSON_SPECIAL, "\\u%04x") + "\"";
    }

    private static String escape(String value, Pattern characters, String format) {
        return characters.matcher(value)
                .replaceAll(match -> Matcher.quoteReplacement(format.formatted((int) match.group().charAt(0))));
    }
}
