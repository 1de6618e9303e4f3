// Stand-in for Paper's Bukkit.
package org.bukkit;

import net.kyori.adventure.text.Component;

public final class Bukkit {
    static Server server;

    /**
     * Returns the stub Server, which has runTask; Paper returns a separate BukkitScheduler.
     */
    public static Server getScheduler() {
        return server;
    }

    public static void broadcast(Component message) {
        server.print(message);
    }
}
