/*
 * Immutable snapshot of the plugin config, read with defaults and with numbers pulled into range
 * before the web server, history and command use them.
 */
package org.Welsalio.webchat;

import org.bukkit.configuration.file.FileConfiguration;

record WebchatSettings(
        String webHost,
        int webPort,
        int sessionHours,
        int pollIntervalMillis,
        String pageTitle,
        String loginTitle,
        String chatTitle,
        String messagePlaceholder,
        int historyLimit,
        int maxMessageLength,
        String minecraftSourceLabel,
        String webSourceLabel,
        String minecraftFormat,
        int minPasswordLength
) {
    static WebchatSettings from(FileConfiguration config) {
        // Numbers are bounded: port 1 to 65535, session at least 1 hour, polling at least 500 ms,
        // history at least 10 messages, message length 1 to 1024 and password length at least 1.
        return new WebchatSettings(
                config.getString("web.host", "0.0.0.0"),
                clamp(config.getInt("web.port", 8080), 1, 65535),
                Math.max(1, config.getInt("web.session-hours", 12)),
                Math.max(500, config.getInt("web.poll-interval-ms", 1500)),
                config.getString("web.page-title", "Webchat"),
                config.getString("web.login-title", "Webchat Login"),
                config.getString("web.chat-title", "Server Webchat"),
                config.getString("web.message-placeholder", "Message the server"),
                Math.max(10, config.getInt("chat.history-limit", 200)),
                clamp(config.getInt("chat.max-message-length", 256), 1, 1024),
                config.getString("chat.minecraft-source-label", "Minecraft"),
                config.getString("chat.web-source-label", "Webchat"),
                config.getString("chat.minecraft-format", "[Webchat] <{username}>{message}"),
                Math.max(1, config.getInt("passwords.min-length", 6))
        );
    }

    String formatMinecraftMessage(String username, String message) {
        // Placeholders are replaced literally and the username goes first, so a {message} inside
        // the username would itself be filled with the message text.
        return minecraftFormat
                .replace("{username}", username)
                .replace("{message}", message);
    }

    private static int clamp(int value, int min, int max) {
        // Clamps to the bounds: a port of 70000 becomes 65535, and 0 becomes 1.
        return Math.max(min, Math.min(max, value));
    }
}
