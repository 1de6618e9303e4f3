/*
 * Plugin entry point that wires storage, chat history, the player command and the HTTP server
 * together on enable and tears them down on disable. In-game chat and web messages both feed one
 * ChatHistory, so the web side sees both sources, and web messages are also broadcast in game.
 * Setup stops at the first step that fails and disables the plugin.
 */
package org.Welsalio.webchat;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.nio.file.Path;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class Webchat extends JavaPlugin {
    private WebchatSettings settings;
    private PasswordStore passwordStore;
    private ChatHistory chatHistory;
    private WebchatHttpServer httpServer;

    @Override
    public void onEnable() {
        // Settings are read once here, so later config edits take effect only on the next enable.
        saveDefaultConfig();
        settings = WebchatSettings.from(getConfig());

        try {
            passwordStore = createPasswordStore();
            passwordStore.initialize();
        } catch (Exception exception) {
            getLogger().severe("Could not initialize Webchat SQL storage: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        chatHistory = new ChatHistory(settings.historyLimit());
        registerCommand("webchat", "Manage Webchat account settings.", new WebchatCommand(passwordStore, settings.minPasswordLength()));
        getServer().getPluginManager().registerEvents(new Listener() {
            // Cancelled chat is skipped. The message is flattened to plain text, which drops its
            // formatting, before it is recorded with the Minecraft source label.
            @EventHandler(ignoreCancelled = true)
            public void onChat(AsyncChatEvent event) {
                String message = PlainTextComponentSerializer.plainText().serialize(event.message());
                chatHistory.add(new ChatMessage(
                        settings.minecraftSourceLabel(),
                        event.getPlayer().getName(),
                        message,
                        System.currentTimeMillis()
                ));
            }
        }, this);

        try {
            httpServer = new WebchatHttpServer(this, passwordStore, chatHistory, settings);
            httpServer.start();
            getLogger().info("Webchat is listening on http://" + settings.webHost() + ":" + settings.webPort() + "/");
        } catch (Exception exception) {
            getLogger().severe("Could not start Webchat web server: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        if (httpServer != null) {
            httpServer.stop();
        }
        if (passwordStore != null) {
            passwordStore.close();
        }
    }

    /**
     * Web input is cleaned first. The name keeps only ASCII letters, digits and underscores, so
     * "Ste ve!" becomes "Steve", and the message is trimmed. If either ends up empty, nothing is
     * sent or recorded.
     */
    void broadcastWebMessage(String username, String message) {
        String cleanUsername = username.replaceAll("[^A-Za-z0-9_]", "");
        String cleanMessage = message.strip();
        if (cleanUsername.isEmpty() || cleanMessage.isEmpty()) {
            return;
        }

        // The broadcast and the history entry run together in one task on the server's main
        // thread, whatever thread calls this method.
        Bukkit.getScheduler().runTask(this, () -> {
            Bukkit.broadcast(Component.text(settings.formatMinecraftMessage(cleanUsername, cleanMessage)));
            chatHistory.add(new ChatMessage(
                    settings.webSourceLabel(),
                    cleanUsername,
                    cleanMessage,
                    System.currentTimeMillis()
            ));
        });
    }

    private PasswordStore createPasswordStore() {
        // Any type other than mysql, compared without case, falls back to SQLite. A missing
        // storage.mysql section throws, which onEnable reports before disabling the plugin.
        String type = getConfig().getString("storage.type", "sqlite");
        if (type.equalsIgnoreCase("mysql")) {
            ConfigurationSection mysql = getConfig().getConfigurationSection("storage.mysql");
            if (mysql == null) {
                throw new IllegalStateException("storage.mysql is missing from config.yml");
            }
            return PasswordStore.mysql(
                    mysql.getString("host", "localhost"),
                    mysql.getInt("port", 3306),
                    mysql.getString("database", "webchat"),
                    mysql.getString("username", "webchat"),
                    mysql.getString("password", ""),
                    mysql.getBoolean("use-ssl", false)
            );
        }

        String fileName = getConfig().getString("storage.sqlite.file", "webchat.db");
        // A relative file name resolves inside the plugin's data folder.
        Path databasePath = getDataFolder().toPath().resolve(fileName);
        return PasswordStore.sqlite(databasePath);
    }
}
