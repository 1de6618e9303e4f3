// Stand-in for Paper's JavaPlugin; saveDefaultConfig also reads config.yml.
package org.bukkit.plugin.java;

import io.papermc.paper.command.brigadier.BasicCommand;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    public void initialize(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
        // Prints the level and the raw message, with no plugin-name prefix, no parameter
        // formatting and no attached exception, unlike Paper's plugin logger.
        logger = new Logger(null, null) {
            @Override
            public void log(LogRecord record) {
                server.print(Component.text(record.getLevel() + ": " + record.getMessage()));
            }
        };
    }

    public abstract void onEnable();

    public abstract void onDisable();

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public void saveDefaultConfig() {
        Path file = dataFolder.toPath().resolve("config.yml");
        try {
            if (Files.notExists(file)) {
                Files.createDirectories(dataFolder.toPath());
                Files.copy(getClass().getResourceAsStream("/config.yml"), file);
            }
            config = new FileConfiguration(new Yaml().load(Files.readString(file)));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Ignores the description and registers no aliases, unlike Paper's command registration.
     */
    public void registerCommand(String label, String description, BasicCommand command) {
        server.register(label, command);
    }
}
