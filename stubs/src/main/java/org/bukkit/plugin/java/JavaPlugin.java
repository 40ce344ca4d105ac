/* Stand-in for the Paper server API: the base class of a plug-in, and its loading from a jar. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private URLClassLoader loader;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    public void onEnable() {}

    public void onDisable() {}

    /**
     * Loads the plug-in of a jar (or classes folder) by its plugin.yml: the main class, the
     * commands and the permissions that default to false. Its data folder is pluginsDir/name.
     */
    @SuppressWarnings("unchecked")
    public static JavaPlugin load(File jar, File pluginsDir) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, JavaPlugin.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.loader = loader;
        plugin.dataFolder = new File(pluginsDir, name);
        Server server = Bukkit.getServer();
        plugin.logger = Logger.getAnonymousLogger();
        plugin.logger.setUseParentHandlers(false);
        plugin.logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                server.print("[" + name + "] " + r.getLevel() + ": " + r.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        for (String command : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            server.commands.put(command, new PluginCommand());
        }
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((node, p) -> {
            // Only a default of false is recorded; Bukkit also handles op and not op defaults,
            // which this loader ignores.
            if (Boolean.FALSE.equals(p.get("default"))) server.deniedByDefault.add(node);
        });
        return plugin;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return Bukkit.getServer().commands.get(name);
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        // A jar without config.yml ends in a NullPointerException here, where Bukkit throws
        // IllegalArgumentException.
        try (InputStream in = loader.findResource("config.yml").openStream()) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Bukkit, this does not set the jar's config.yml as defaults, so keys missing from the
     * file read as absent.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }
}
