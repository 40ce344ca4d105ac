/* Stand-in for the Paper server API: the static entry to the running stand-in server. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    /** A copy, so a player may leave while a caller walks through it. */
    public static Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(server.players.values());
    }

    public static Player getPlayer(UUID uuid) {
        return server.players.get(uuid);
    }

    public static Player getPlayerExact(String name) {
        for (Player p : server.players.values()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** The exact name, else the first online name that starts with it. */
    public static Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        for (Player p : server.players.values()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return p;
        }
        return null;
    }

    /** The mean time, in ms, the last 100 ticks took to run. */
    public static double getAverageTickTime() {
        return server.averageTickTime();
    }

    public static double[] getTPS() {
        return new double[] {1000.0 / Math.max(50.0, getAverageTickTime())};
    }

    public static CommandSender getConsoleSender() {
        return server.console;
    }

    /** Sends the message to every player and to the console. */
    public static int broadcastMessage(String message) {
        Collection<Player> players = getOnlinePlayers();
        for (Player p : players) p.sendMessage(message);
        server.console.sendMessage(message);
        return players.size();
    }
}
