// Stand-in for Paper's JavaPlugin: what the stand-in server gives a plug-in.
package org.bukkit.plugin.java;

import io.papermc.paper.command.brigadier.BasicCommand;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

    public final void initialize(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
        logger = new Logger(null, null) {
            @Override
            public void log(LogRecord record) {
                server.print(Component.text(record.getLevel() + ": " + record.getMessage()));
            }
        };
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final void saveDefaultConfig() {
        Path file = dataFolder.toPath().resolve("config.yml");
        try (InputStream defaults = getClass().getResourceAsStream("/config.yml")) {
            if (Files.notExists(file)) {
                Files.createDirectories(dataFolder.toPath());
                Files.copy(defaults, file);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public final FileConfiguration getConfig() {
        try {
            if (config == null) {
                config = new FileConfiguration(new Yaml().load(Files.readString(dataFolder.toPath().resolve("config.yml"))));
            }
            return config;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public final void registerCommand(String label, String description, BasicCommand command) {
        server.register(label, command);
    }
}
