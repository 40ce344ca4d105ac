/*
 * Handles the plugin's admin command. onCommand lowercases the first argument, rejects names not
 * in SUBS, checks the permission, then dispatches to one handler per subcommand. A Throwable from
 * any handler is logged through plugin.problem and reported to the sender, and the method always
 * returns true. Handlers read and change shared plugin state: per-player PlayerData (alerts flag,
 * vl map, history), the frozen set and the ban store. onTabComplete applies the same permission
 * rule to subcommand suggestions and offers names, alert states or duration tokens for later
 * arguments.
 */
package com.selvolix.anticheat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** {@code /macac} – permission-gated, tab-completed admin surface. */
final class AcCommand implements TabExecutor {

    /**
     * Dispatch and tab completion both accept only these names; "help" is handled before this
     * check. A name added here without a matching switch case passes every check and then does
     * nothing.
     */
    private static final List<String> SUBS = Arrays.asList(
            "alerts", "check", "logs", "resetvl", "ban", "unban", "banlist", "freeze", "reload");

    private final SelvolixAntiCheat plugin;

    AcCommand(SelvolixAntiCheat plugin) {
        this.plugin = plugin;
    }

    private void msg(CommandSender to, String text) {
        to.sendMessage(Util.color(plugin.settings().prefix + text));
    }

    private void raw(CommandSender to, String text) {
        to.sendMessage(Util.color(text));
    }

    /**
     * The sender passes with either the per-subcommand node or the blanket admin node, so
     * "macac.ban" alone allows banning but not unbanning.
     */
    private boolean allowed(CommandSender to, String sub) {
        return to.hasPermission("macac." + sub) || to.hasPermission("macac.admin");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] a) {
        // Help needs no permission and is also shown when no arguments are given.
        if (a.length == 0 || a[0].equalsIgnoreCase("help")) {
            help(sender, label);
            return true;
        }
        String sub = a[0].toLowerCase(Locale.ROOT);
        // The unknown-name check runs before the permission check, so a typo gets the help hint
        // rather than a permission error.
        if (!SUBS.contains(sub)) {
            msg(sender, "&cUnknown subcommand. Use &f/" + label + " help&c.");
            return true;
        }
        if (!allowed(sender, sub)) {
            msg(sender, "&cYou don't have permission for that.");
            return true;
        }
        try {
            switch (sub) {
                case "alerts" -> alerts(sender, a);
                case "check" -> check(sender, a);
                case "logs" -> logs(sender, a);
                case "resetvl" -> resetvl(sender, a);
                case "ban" -> ban(sender, a);
                case "unban" -> unban(sender, a);
                case "banlist" -> banlist(sender, a);
                case "freeze" -> freeze(sender, a);
                case "reload" -> reload(sender);
            }
        } catch (Throwable t) {
            plugin.problem("command-" + sub, t);
            msg(sender, "&cSomething went wrong, see console.");
        }
        return true;
    }

    private void help(CommandSender to, String label) {
        raw(to, "&8&m          &r &b&lVantor's AntiCheat &8&m          ");
        raw(to, "&b/" + label + " alerts [on|off] &7- toggle live cheat alerts");
        raw(to, "&b/" + label + " check <player> &7- violations, ping, CPS, status");
        raw(to, "&b/" + label + " logs <player> [amount] &7- recent flag history");
        raw(to, "&b/" + label + " resetvl <player|all> &7- clear violation levels");
        raw(to, "&b/" + label + " ban <player> [10d|12h|perm] [reason] &7- manual ban");
        raw(to, "&b/" + label + " unban <player> &7- remove a ban");
        raw(to, "&b/" + label + " banlist [page] &7- active bans");
        raw(to, "&b/" + label + " freeze <player> &7- freeze/unfreeze for a screenshare");
        raw(to, "&b/" + label + " reload &7- reload config.yml and bans.yml");
    }

    private void alerts(CommandSender to, String[] a) {
        if (!(to instanceof Player p)) {
            msg(to, "&cOnly players can toggle alerts.");
            return;
        }
        PlayerData d = plugin.data(p);
        // With an argument, anything other than "on" (any case) disables alerts, so "alerts yes"
        // turns them off. With no argument the current value is flipped.
        d.alerts = a.length > 1 ? a[1].equalsIgnoreCase("on") : !d.alerts;
        msg(to, "Alerts are now " + (d.alerts ? "&aENABLED" : "&cDISABLED") + "&7.");
    }

    /**
     * Tries an exact name match first, then falls back to Bukkit.getPlayer. On null it has already
     * told the sender, so callers just return.
     */
    private Player online(CommandSender to, String name) {
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) p = Bukkit.getPlayer(name);
        if (p == null) msg(to, "&cPlayer &f" + name + " &cis not online.");
        return p;
    }

    /**
     * Linear, case-insensitive scan of stored PlayerData, so it can find players who are no longer
     * online. Returns the first match, or null.
     */
    private PlayerData lookup(String name) {
        for (PlayerData d : plugin.allData()) {
            if (d.name.equalsIgnoreCase(name)) return d;
        }
        return null;
    }

    private void check(CommandSender to, String[] a) {
        if (a.length < 2) {
            msg(to, "&cUsage: /macac check <player>");
            return;
        }
        Player p = online(to, a[1]);
        if (p == null) return;
        PlayerData d = plugin.data(p);
        // The CPS counter is queried with the monotonic nanoTime clock, not wall-clock time.
        long now = System.nanoTime();
        raw(to, "&8&m      &r &b" + p.getName() + " &8&m      ");
        raw(to, "&7Ping: &f" + Util.ping(p) + "ms  &7CPS: &f" + d.clicks.cps(now)
                + "  &7Server TPS: &f" + String.format(Locale.ROOT, "%.1f", plugin.tps()));
        raw(to, "&7Gamemode: &f" + p.getGameMode().name() + "  &7Frozen: &f" + plugin.isFrozen(p.getUniqueId())
                + "  &7Bypass: &f" + p.hasPermission("macac.bypass"));
        raw(to, "&7Total flags this session: &f" + d.totalFlags);
        if (d.vl.isEmpty()) {
            raw(to, "&aNo active violations.");
        } else {
            for (Map.Entry<String, Double> en : d.vl.entrySet()) {
                // A vl key with no matching check config prints "?" as its maximum.
                Settings.CheckCfg cc = plugin.settings().check(en.getKey());
                raw(to, " &c" + en.getKey() + " &7VL &e" + ViolationManager.fmt(en.getValue())
                        + "&8/&7" + (cc == null ? "?" : ViolationManager.fmt(cc.maxVl)));
            }
        }
    }

    private void logs(CommandSender to, String[] a) {
        if (a.length < 2) {
            msg(to, "&cUsage: /macac logs <player> [amount]");
            return;
        }
        PlayerData d = lookup(a[1]);
        if (d == null) {
            msg(to, "&cNo data for &f" + a[1] + " &c(only players seen since the last restart are stored).");
            return;
        }
        // Defaults to 10 entries and is clamped to 1..40, so "0" gives 1 and "100" gives 40.
        // Non-numeric input keeps 10.
        int amount = 10;
        if (a.length > 2) {
            try {
                amount = Math.max(1, Math.min(40, Integer.parseInt(a[2])));
            } catch (NumberFormatException ignored) {}
        }
        // Reading is done on a copy of the history, not the live collection.
        List<String> logs = new ArrayList<>(d.history);
        if (logs.isEmpty()) {
            msg(to, "&a" + d.name + " has no recorded flags.");
            return;
        }
        raw(to, "&8&m      &r &b" + d.name + " &7last " + Math.min(amount, logs.size()) + " flags &8&m      ");
        // Prints the newest entries, oldest first. With 25 entries and amount 10, i runs from 15
        // to 24.
        for (int i = Math.max(0, logs.size() - amount); i < logs.size(); i++) {
            raw(to, "&7" + logs.get(i));
        }
    }

    private void resetvl(CommandSender to, String[] a) {
        if (a.length < 2) {
            msg(to, "&cUsage: /macac resetvl <player|all>");
            return;
        }
        if (a[1].equalsIgnoreCase("all")) {
            // Only vl maps are cleared. totalFlags and the flag history are kept.
            for (PlayerData d : plugin.allData()) d.vl.clear();
            msg(to, "&aCleared violation levels for everyone.");
            return;
        }
        PlayerData d = lookup(a[1]);
        if (d == null) {
            msg(to, "&cNo data for &f" + a[1] + "&c.");
            return;
        }
        d.vl.clear();
        msg(to, "&aCleared violation levels for &f" + d.name + "&a.");
    }

    private void ban(CommandSender to, String[] a) {
        if (a.length < 2) {
            msg(to, "&cUsage: /macac ban <player> [duration] [reason]");
            return;
        }
        String name = a[1];
        // Starts from the configured default, used when the third argument is absent or not a
        // duration.
        long dur = plugin.settings().banDurationMs;
        int i = 2;
        if (a.length > 2) {
            try {
                // If parsing succeeds, the reason starts at index 3. If it throws
                // IllegalArgumentException, that argument becomes the first word of the reason.
                dur = DurationUtil.parse(a[2]);
                i = 3;
            } catch (IllegalArgumentException ignored) {}
        }
        String reason = a.length > i ? String.join(" ", Arrays.copyOfRange(a, i, a.length)) : "Cheating";
        // Exact match only. An offline or misspelled name is banned by name key with no UUID,
        // while an online target is banned by UUID under the server's spelling of the name.
        Player target = Bukkit.getPlayerExact(name);
        BanManager.Entry e = plugin.bans().ban(target != null ? target.getUniqueId() : null,
                target != null ? target.getName() : name, reason, to.getName(), dur);
        if (target != null) {
            // An online target is kicked at once with the rendered ban screen as the message.
            target.kickPlayer(plugin.bans().screen(e));
        }
        msg(to, "&aBanned &f" + e.name + " &afor &f" + DurationUtil.format(dur) + "&a. Reason: &f" + reason);
    }

    private void unban(CommandSender to, String[] a) {
        if (a.length < 2) {
            msg(to, "&cUsage: /macac unban <player>");
            return;
        }
        // The ban store matches either a name or a UUID string.
        if (plugin.bans().unban(a[1])) {
            msg(to, "&aUnbanned &f" + a[1] + "&a.");
        } else {
            msg(to, "&c" + a[1] + " is not banned by Vantor's AntiCheat.");
        }
    }

    private void banlist(CommandSender to, String[] a) {
        List<BanManager.Entry> active = plugin.bans().active();
        if (active.isEmpty()) {
            msg(to, "&aNo active bans.");
            return;
        }
        int size = 8;
        // Ceiling division: 17 bans at 8 per page gives 3 pages.
        int pages = (active.size() + size - 1) / size;
        int page = 1;
        if (a.length > 1) {
            try {
                // The page is clamped to 1..pages. Non-numeric input stays on page 1.
                page = Math.max(1, Math.min(pages, Integer.parseInt(a[1])));
            } catch (NumberFormatException ignored) {}
        }
        raw(to, "&8&m      &r &b Active bans &7(" + page + "/" + pages + ") &8&m      ");
        long now = System.currentTimeMillis();
        // Page 3 of 17 bans shows only index 16.
        for (int i = (page - 1) * size; i < Math.min(active.size(), page * size); i++) {
            BanManager.Entry e = active.get(i);
            // A negative expiry means a permanent ban. Otherwise the time left is shown.
            raw(to, " &c" + e.name + " &8- &7" + e.reason + " &8- &f"
                    + (e.expires < 0 ? "permanent" : DurationUtil.format(e.remaining(now)) + " left"));
        }
    }

    private void freeze(CommandSender to, String[] a) {
        if (a.length < 2) {
            msg(to, "&cUsage: /macac freeze <player>");
            return;
        }
        Player p = online(to, a[1]);
        if (p == null) return;
        // Toggles: the new state is the opposite of the current one.
        boolean now = !plugin.isFrozen(p.getUniqueId());
        plugin.setFrozen(p.getUniqueId(), now);
        if (now) {
            p.sendMessage(Util.color("&c&lYou have been frozen by staff. &7Do not log out. Join the screenshare when asked."));
            msg(to, "&f" + p.getName() + " &7is now &bfrozen&7.");
        } else {
            p.sendMessage(Util.color("&aYou have been unfrozen."));
            msg(to, "&f" + p.getName() + " &7is no longer frozen.");
        }
    }

    private void reload(CommandSender to) {
        plugin.reloadAll();
        msg(to, "&aConfiguration and ban list reloaded.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] a) {
        List<String> out = new ArrayList<>();
        if (a.length == 1) {
            for (String s : SUBS) {
                // Only subcommands this sender may run are offered, matched by case-insensitive
                // prefix. "help" is offered to everyone.
                if (allowed(sender, s) && s.startsWith(a[0].toLowerCase(Locale.ROOT))) out.add(s);
            }
            if ("help".startsWith(a[0].toLowerCase(Locale.ROOT))) out.add("help");
            return out;
        }
        String sub = a[0].toLowerCase(Locale.ROOT);
        // The suggestion filter is the argument currently being typed.
        String prefix = a[a.length - 1].toLowerCase(Locale.ROOT);
        if (a.length == 2) {
            switch (sub) {
                // Only online names are suggested, even for ban, which also accepts offline names.
                case "check", "freeze", "ban", "logs", "resetvl" -> {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(p.getName());
                    }
                    if (sub.equals("resetvl") && "all".startsWith(prefix)) out.add("all");
                }
                // Suggests names from currently active bans only.
                case "unban" -> {
                    for (BanManager.Entry e : plugin.bans().active()) {
                        if (e.name.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(e.name);
                    }
                }
                // "on" and "off" are both added whatever has been typed.
                case "alerts" -> out.addAll(Arrays.asList("on", "off"));
                default -> {
                }
            }
        } else if (a.length == 3 && sub.equals("ban")) {
            // Duration tokens are offered for ban's third argument only.
            for (String t : Arrays.asList("10d", "1d", "7d", "30d", "perm")) {
                if (t.startsWith(prefix)) out.add(t);
            }
        }
        return out;
    }
}
