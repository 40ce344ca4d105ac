/*
 * Keeps ban entries in an insertion-ordered map keyed by UUID string or normalized name key,
 * mirrored to bans.yml. load replaces the map from the file, and each mutating method rewrites the
 * whole file through save. find looks up by UUID and then by name key. It moves an active
 * name-keyed ban to the UUID key once the UUID is known. Every method except screen and save is
 * synchronized on the instance.
 */
package com.selvolix.anticheat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Self-contained punishment store (bans.yml).
 * Bans are keyed by UUID, or by a name key for offline (not-yet-seen) targets; expiry is
 * wall-clock ({@code System.currentTimeMillis}) so they survive restarts.
 */
final class BanManager {

    static final class Entry {
        final String key;      // uuid string, or "name_<lowercase>" for offline-first bans
        UUID uuid;
        final String name;
        final String reason;
        final String by;
        final long created;
        final long expires;    // wall-clock; -1 = permanent

        Entry(String key, UUID uuid, String name, String reason, String by, long created, long expires) {
            this.key = key;
            this.uuid = uuid;
            this.name = name;
            this.reason = reason;
            this.by = by;
            this.created = created;
            this.expires = expires;
        }

        /**
         * A negative expiry means permanent. An expiry equal to now already counts as expired.
         */
        boolean active(long now) {
            return expires < 0 || expires > now;
        }

        /**
         * Expired entries report 0, never a negative remainder.
         */
        long remaining(long now) {
            return expires < 0 ? DurationUtil.PERMANENT : Math.max(0, expires - now);
        }
    }

    private final SelvolixAntiCheat plugin;
    private final File file;
    private final Map<String, Entry> bans = new LinkedHashMap<>();

    BanManager(SelvolixAntiCheat plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "bans.yml");
    }

    /**
     * Lowercases the name and turns every character outside a-z, 0-9 and underscore into an
     * underscore, so "Steve.Jr" becomes "name_steve_jr".
     */
    private static String nameKey(String name) {
        return "name_" + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    synchronized void load() {
        // Clearing first means a missing file or "bans" section leaves no bans at all.
        bans.clear();
        if (!file.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection sec = y.getConfigurationSection("bans");
        if (sec == null) return;
        for (String k : sec.getKeys(false)) {
            ConfigurationSection e = sec.getConfigurationSection(k);
            if (e == null) continue;
            UUID uuid = null;
            // An empty or unparseable uuid stays null, and that entry is then matched only by
            // name.
            String us = e.getString("uuid", "");
            if (us != null && !us.isEmpty()) {
                try {
                    uuid = UUID.fromString(us);
                } catch (IllegalArgumentException ignored) {}
            }
            // The YAML section key becomes the map key. A missing expires field loads as
            // permanent.
            bans.put(k, new Entry(k, uuid, e.getString("name", "unknown"), e.getString("reason", "Cheating"),
                    e.getString("by", "Console"), e.getLong("created", 0), e.getLong("expires", DurationUtil.PERMANENT)));
        }
    }

    /**
     * Rebuilds the whole YAML from the map. A write failure is only logged, and the in-memory map
     * keeps its changes.
     */
    private void save() {
        YamlConfiguration y = new YamlConfiguration();
        for (Entry e : bans.values()) {
            String p = "bans." + e.key + ".";
            // A null UUID is written as an empty string, which load reads back as null.
            y.set(p + "uuid", e.uuid == null ? "" : e.uuid.toString());
            y.set(p + "name", e.name);
            y.set(p + "reason", e.reason);
            y.set(p + "by", e.by);
            y.set(p + "created", e.created);
            y.set(p + "expires", e.expires);
        }
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            y.save(file);
        } catch (IOException ex) {
            plugin.getLogger().severe("Could not save bans.yml: " + ex.getMessage());
        }
    }

    /** Bans a known or offline player. {@code durationMs < 0} = permanent. */
    synchronized Entry ban(UUID uuid, String name, String reason, String by, long durationMs) {
        // Drop any prior record for the same player, matched by name or UUID.
        bans.values().removeIf(e -> e.name.equalsIgnoreCase(name)
                || (uuid != null && uuid.equals(e.uuid)));
        long now = System.currentTimeMillis();
        // A known UUID is the key. Otherwise the normalized name key is used, which find can later
        // promote.
        String key = uuid != null ? uuid.toString() : nameKey(name);
        // Expiry is absolute: a 3,600,000 ms ban at now = T stores T + 3,600,000. Any negative
        // duration stores PERMANENT.
        Entry entry = new Entry(key, uuid, name, reason, by, now, durationMs < 0 ? DurationUtil.PERMANENT : now + durationMs);
        bans.put(key, entry);
        save();
        return entry;
    }

    synchronized Entry find(UUID uuid, String name) {
        long now = System.currentTimeMillis();
        // The UUID key is tried first. The name key is tried only when that misses and a name is
        // given.
        Entry hit = uuid == null ? null : bans.get(uuid.toString());
        if (hit == null && name != null) {
            hit = bans.get(nameKey(name));
            // Expired name-keyed entries and lookups without a UUID are not promoted.
            if (hit != null && hit.active(now) && uuid != null) {
                // Promote a name-keyed ban to the real key when the player resolves.
                bans.remove(hit.key);
                Entry promoted = new Entry(uuid.toString(), uuid, hit.name, hit.reason, hit.by, hit.created, hit.expires);
                bans.put(promoted.key, promoted);
                save();
                hit = promoted;
            }
        }
        // Expired entries return null but stay in the map until purgeExpired removes them.
        return hit != null && hit.active(now) ? hit : null;
    }

    synchronized boolean unban(String target) {
        // Removes every entry whose name or UUID string matches, ignoring case. The file is saved
        // only if something was removed.
        boolean removed = bans.values().removeIf(e -> e.name.equalsIgnoreCase(target)
                || (e.uuid != null && e.uuid.toString().equalsIgnoreCase(target)));
        if (removed) save();
        return removed;
    }

    synchronized List<Entry> active() {
        long now = System.currentTimeMillis();
        List<Entry> out = new ArrayList<>();
        for (Entry e : bans.values()) {
            if (e.active(now)) out.add(e);
        }
        return out;
    }

    synchronized int purgeExpired() {
        long now = System.currentTimeMillis();
        int before = bans.size();
        // Drops every entry for which active(now) is false and reports how many were dropped.
        bans.values().removeIf(e -> !e.active(now));
        int removed = before - bans.size();
        if (removed > 0) save();
        return removed;
    }

    /** Renders the configured ban-screen kick message for an entry. */
    String screen(Entry e) {
        long now = System.currentTimeMillis();
        // Fills the {expires} placeholder.
        String expires = e.expires < 0 ? "never (permanent)" : "in " + DurationUtil.format(e.remaining(now));
        StringBuilder sb = new StringBuilder();
        List<String> lines = plugin.settings().banScreen;
        // Config lines are joined with newlines. Placeholders are replaced before colour codes are
        // applied to each line.
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) sb.append('\n');
            sb.append(Util.color(lines.get(i)
                    .replace("{reason}", e.reason)
                    .replace("{expires}", expires)
                    .replace("{by}", e.by)));
        }
        return sb.toString();
    }
}
