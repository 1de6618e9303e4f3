// Stand-in for the Paper server: loads a plug-in as Paper does and runs the README's console lines.
package org.bukkit;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor();
    private final Map<String, BasicCommand> commands = new HashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Path folder;
    private final PrintStream console;
    private Map<?, ?> permissions;
    private JavaPlugin plugin;

    private record OnlinePlayer(String getName) implements Player {
        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(getName.getBytes());
        }

        @Override
        public void sendMessage(Component message) {
            Bukkit.broadcast(message);
        }
    }

    public Server(Path folder, PrintStream console) {
        this.folder = folder;
        this.console = console;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of("run"), System.out);
        server.load(Path.of(args[0]));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null && !line.equals("stop"); line = input.readLine()) {
            server.dispatch(line);
        }
        server.stop();
        System.exit(0);
    }

    public void load(Path jar) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Server.class.getClassLoader());
        Map<?, ?> description = new Yaml().load(loader.getResourceAsStream("paper-plugin.yml"));
        permissions = (Map<?, ?>) description.get("permissions");
        Constructor<?> bootstrapper = loader.loadClass((String) description.get("bootstrapper")).getDeclaredConstructor();
        bootstrapper.setAccessible(true);
        ((PluginBootstrap) bootstrapper.newInstance()).bootstrap(new BootstrapContext() {
        });
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.initialize(this, folder.resolve("plugins/" + description.get("name")).toFile());
        mainThread.submit(plugin::onEnable).get();
    }

    public void dispatch(String line) throws Exception {
        String[] words = line.split(" ", 3);
        if (words[0].equals("chat")) {
            AsyncChatEvent event = new AsyncChatEvent(new OnlinePlayer(words[1]), Component.text(words[2]));
            for (Listener listener : listeners) {
                // Every method marked @EventHandler gets the chat event, whatever its parameter
                // type; Paper matches the event class and honours priority and ignoreCancelled.
                for (Method method : listener.getClass().getMethods()) {
                    if (method.isAnnotationPresent(EventHandler.class)) {
                        method.setAccessible(true);
                        method.invoke(listener, event);
                    }
                }
            }
        } else {
            mainThread.submit(() -> words[0].equals("player") ? command(new OnlinePlayer(words[1]), words[2]) : command(this::print, line)).get();
        }
    }

    public void stop() throws Exception {
        mainThread.submit(() -> {
            if (plugin != null) {
                disablePlugin(plugin);
            }
        }).get();
        mainThread.shutdown();
    }

    /**
     * Returns the stub itself; Paper returns a separate PluginManager.
     */
    public Server getPluginManager() {
        return this;
    }

    public void registerEvents(Listener listener, JavaPlugin owner) {
        listeners.add(listener);
    }

    public void disablePlugin(JavaPlugin owner) {
        plugin = null;
        owner.onDisable();
    }

    /**
     * Ignores owner and returns nothing; Paper's scheduler returns a task and runs it on a later
     * tick.
     */
    public void runTask(JavaPlugin owner, Runnable task) {
        mainThread.execute(task);
    }

    public void register(String label, BasicCommand command) {
        commands.put(label, command);
    }

    public synchronized void print(Component message) {
        console.println(PlainTextComponentSerializer.plainText().serialize(message));
    }

    private Void command(CommandSender sender, String line) {
        boolean suggest = line.startsWith("suggest ");
        String[] words = (suggest ? line.substring(8) + " " : line).replaceFirst("^/", "").split(" ", -1);
        BasicCommand command = commands.get(words[0]);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) {
            print(Component.text("Unknown command: /" + words[0]));
        } else if (suggest) {
            print(Component.text("Suggestions: " + String.join(", ", command.suggest(() -> sender, args))));
        } else if (sender instanceof Player && command.permission() != null
                && !(permissions.get(command.permission()) instanceof Map<?, ?> declared && Boolean.TRUE.equals(declared.get("default")))) {
            sender.sendMessage(Component.text("You do not have permission."));
        } else {
            command.execute(() -> sender, args);
        }
        return null;
    }
}
