/*
 * Starts and runs the plugin. onEnable builds the settings, bans, violation manager and totem
 * tracker, registers the check listener and then the optional pre-attack listener, registers the
 * command, and starts three repeating tasks. The pre-attack listener borrows the check listener's
 * combat checks, so it must be registered after the check listener is created. The class owns the
 * shared state: player data created on demand, the frozen set, a sampled tps value and the
 * pre-attack flag. Other classes reach all of this through the accessors.
 */
package com.selvolix.anticheat;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point: wires up settings, bans, violations, listeners,
 * the staff command and the periodic tasks, and holds per-player state.
 */
public final class SelvolixAntiCheat extends JavaPlugin {

    private Settings settings;
    private BanManager bans;
    private ViolationManager violations;
    private TotemTracker totem;
    private CheckListener listener;

    /**
     * Entries are created by data() and pruned once a minute in secondTick.
     */
    private final Map<UUID, PlayerData> players = new HashMap<>();
    private final Set<UUID> frozen = new HashSet<>();
    // Error keys already reported once; see problem().
    private final Set<String> reported = new HashSet<>();
    /**
     * Starts at 20, assuming a healthy server until the first sample.
     */
    private volatile double tps = 20.0;
    /**
     * Set true only when the Paper event class loads; cleared permanently by disablePreAttack
     * after an error in that listener.
     */
    private boolean preAttack;

    /**
     * Counts secondTick runs, and the modulo schedules in secondTick rely on it.
     */
    private int seconds;

    @Override
    public void onEnable() {
        // Writes the bundled default config only if no config file exists yet.
        saveDefaultConfig();
        settings = new Settings(getConfig());
        bans = new BanManager(this);
        bans.load();
        violations = new ViolationManager(this);
        totem = new TotemTracker(this);

        listener = new CheckListener(this);
        Bukkit.getPluginManager().registerEvents(listener, this);
        // Must come after the check listener is created, because the hook uses listener.combat().
        registerPaperAttackHook();

        // getCommand returns null when the command is not declared, so the command is skipped
        // rather than failing startup.
        PluginCommand command = getCommand("macac");
        if (command != null) {
            AcCommand executor = new AcCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        // 1-second maintenance task.
        Bukkit.getScheduler().runTaskTimer(this, this::secondTick, 20L, 20L);
        // Periodic air scanner, every 10 ticks.
        Bukkit.getScheduler().runTaskTimer(this, new AirScanner(this), 40L, 10L);
        // AutoTotem reaction tracking.
        Bukkit.getScheduler().runTaskTimer(this, totem, 1L, 1L);

        // Reads preAttack, so this log line has to come after registerPaperAttackHook.
        getLogger().info("Kestrel's AntiCheat v1.1.0"
                + " enabled - auto-ban " + (settings.autoBan
                ? DurationUtil.format(settings.banDurationMs) : "OFF")
                + ", pre-attack hook " + (preAttack ? "ON" : "fallback")
                + ", " + bans.active().size() + " active ban(s).");
    }

    @Override
    public void onDisable() {
        players.clear();
        frozen.clear();
    }

    private void registerPaperAttackHook() {
        try {
            // Probing the class first means that on servers without the event, registration fails
            // here and is caught as a Throwable, including linkage errors.
            Class.forName("io.papermc.paper.event.player.PrePlayerAttackEntityEvent");
            Bukkit.getPluginManager().registerEvents(new PaperAttackListener(this, listener.combat()), this);
            preAttack = true;
        } catch (Throwable t) {
            // Paper's pre-attack event is unavailable; run without the hook.
            preAttack = false;
        }
    }

    /** Runs once per second: tps sampling, violation decay, maintenance. */
    private void secondTick() {
        try {
            double average = Bukkit.getAverageTickTime();
            // Converts the average tick time in ms into tps. At 50 ms or less the result is 20; 80
            // ms gives 12.5; anything above 1000 ms is floored at 1.0.
            tps = average <= 50 ? 20.0 : Math.max(1.0, 1000.0 / average);
        } catch (Throwable t) {
            try {
                double[] recent = Bukkit.getTPS();
                // Fallback: uses the first entry of Bukkit.getTPS, capped at 20; otherwise assumes
                // 20.
                tps = recent != null && recent.length > 0 ? Math.min(20.0, recent[0]) : 20.0;
            } catch (Throwable ignored) {
                tps = 20.0;
            }
        }
        seconds++;

        // Settings keeps decayInterval at 1 or more, so this modulo never divides by zero. The
        // default of 30 decays every 30 seconds.
        if (seconds % settings.decayInterval == 0) violations.decay();

        // Reminds online frozen players every 5 seconds.
        if (seconds % 5 == 0) {
            for (UUID uuid : frozen) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) {
                    p.sendMessage(Util.color("&c&lYou are frozen. &7Do not log out - wait for a staff member."));
                }
            }
        }

        if (seconds % 60 == 0) {
            bans.purgeExpired();
            long now = System.currentTimeMillis();
            // Drops data for players who are offline and were last seen more than 600,000 ms (10
            // minutes) ago.
            players.values().removeIf(d -> Bukkit.getPlayer(d.uuid) == null && now - d.lastSeen > 10 * 60_000L);
        }
    }

    /**
     * Builds a new Settings object, so later settings() calls see the new values, and reloads
     * bans. Player data and violation levels are kept.
     */
    void reloadAll() {
        reloadConfig();
        settings = new Settings(getConfig());
        bans.load();
    }

    /**
     * Logs an unexpected error exactly once per key; repeats are suppressed.
     */
    void problem(String key, Throwable t) {
        // Set.add returns false for a key already present, so only the first error per key is
        // logged.
        if (reported.add(key)) {
            getLogger().warning("Internal error in '" + key + "' (further errors of this kind are hidden): " + t);
        }
    }

    // ------------------------------------------------------------------
    // Player data & shared helpers
    // ------------------------------------------------------------------

    PlayerData data(Player player) {
        // Creates data on first use. The name is refreshed on every call, so a renamed player
        // shows the current name.
        PlayerData data = players.get(player.getUniqueId());
        if (data == null) {
            data = new PlayerData(player.getUniqueId(), player.getName());
            players.put(player.getUniqueId(), data);
        }
        data.name = player.getName();
        return data;
    }

    Collection<PlayerData> allData() {
        // Returns the live map view, so removing from it removes players from the plugin's state.
        return players.values();
    }

    boolean isFrozen(UUID uuid) {
        // When nobody is frozen, the isEmpty test skips the hash lookup.
        return !frozen.isEmpty() && frozen.contains(uuid);
    }

    boolean setFrozen(UUID uuid, boolean value) {
        // Returns true when the state did not change on freeze, or did change on unfreeze.
        // Freezing an already frozen player returns true; unfreezing a frozen player returns true.
        return value ? !frozen.add(uuid) : frozen.remove(uuid);
    }

    boolean hasPreAttack() {
        return preAttack;
    }

    void disablePreAttack() {
        preAttack = false;
    }

    double tps() {
        return tps;
    }

    Settings settings() {
        return settings;
    }

    BanManager bans() {
        return bans;
    }

    ViolationManager violations() {
        return violations;
    }

    TotemTracker totem() {
        return totem;
    }
}
