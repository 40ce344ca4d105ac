/*
 * Runs the plugin end to end by feeding scripted lines such as join, move, mine, tick and cmd to a
 * test server, then matching the printed output or the files in the data folder. Each job begins
 * with start, which may take extra config lines, and later lines act on the players that job
 * created. Movement, combat and totem jobs wait 3000 ms after a join so the join grace window that
 * baseExempt honours has ended before any check may flag. assertHas matches substrings, so a time
 * such as "23h 59m" also matches a longer text with seconds after it.
 */
package com.selvolix.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.Test;

/** One test per job of ../shared/jobs.md, through the stand-in server's console. */
class JobsTest extends ServerTest {

    /**
     * Builds the name-based UUID from "OfflinePlayer:" plus the name, the form offline-mode
     * servers give a player, so a test can predict the key a ban is stored under before that
     * player ever joins.
     */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void job01StartWritesDefaultConfigAndLogsEnableLine() throws Exception {
        // The first start copies the bundled config.yml into the data folder; the two texts must
        // be equal, so the resource and the written default cannot drift apart.
        assertHas(start(), "[SelvolixAntiCheat] INFO: Kestrel's AntiCheat v1.1.0 enabled - auto-ban 10d, pre-attack hook ON, 0 active ban(s).");
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(data().resolve("config.yml")));
    }

    @Test
    void job02BannedPlayersAreRefusedAndNameBansMoveToTheUuid() throws Exception {
        start();
        // Banning a name that has never joined stores a ban with no UUID yet.
        run("cmd console macac ban Bob 1d hacking");
        // One day is 86,400,000 ms, and a few milliseconds pass before the join, so the remaining
        // time falls just under 24h and reads from 23h 59m.
        assertHas(run("join Bob"), "Bob could not log in: Kestrel's AntiCheat", "Reason: hacking", "Expires: in 23h 59m");
        String bans = Files.readString(data().resolve("bans.yml"));
        // After the refused login, bans.yml is keyed by the player's offline UUID and the name_
        // key is gone, so the name ban moved onto the UUID.
        assertHas(bans, uuid("Bob") + ":");
        assertFalse(bans.contains("name_bob"), bans);

        // A ban made while the player was already past the pre-login check.
        run("join Carl");
        // A duration of -1 is permanent; banning straight through BanManager after the join means
        // the pre-login check never saw this ban, so only the join handler can catch it.
        plugin.bans().ban(Bukkit.getPlayerExact("Carl").getUniqueId(), "Carl", "x", "test", -1);
        Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(Bukkit.getPlayerExact("Carl")));
        // The kick is asserted on the output of the following tick, not on the join event itself.
        assertHas(run("tick"), "Carl was kicked: Kestrel's AntiCheat", "Expires: never (permanent)");
    }

    @Test
    void job03HelpNeedsNoPermission() throws Exception {
        start();
        run("join Steve");
        // The player has no permission nodes, yet both the bare command and "help" list the
        // subcommands.
        String help = "[Steve] /macac freeze <player> - freeze/unfreeze for a screenshare";
        assertHas(run("cmd Steve macac"), help);
        assertHas(run("cmd Steve macac help"), help);
    }

    @Test
    void job04AlertsGoToStaffWithAlertsOn() throws Exception {
        // A throttle of 0 ms lets every flag alert, because now - last is always at least 0.
        start("alerts:", "  throttle-ms: 0");
        // Being op is enough for the alert permission check, while the second player has neither
        // node and so gets no alerts.
        run("join Alex", "op Alex", "join Steve");
        String alert = "[Kestrel's AntiCheat] Steve failed XRay (5 rare ores in 15 blocks mined (10 min)) VL: 2.0/15.0";
        // Ten common and five rare blocks make the 5 in 15 named in the alert.
        String on = run(mine("Steve", 10, 5));
        assertHas(on, "[Alex] " + alert, "[CONSOLE] " + alert);
        assertFalse(on.contains("[Steve] [Kestrel"), on);
        assertHas(run("cmd Alex macac alerts off"), "[Alex] [Kestrel's AntiCheat] Alerts are now DISABLED.");
        // One more rare block puts 6 rare in 16 inside the same ten-minute window, so XRay flags
        // again; the op has switched alerts off, so only the console prints it.
        String off = run(mine("Steve", 0, 1));
        assertHas(off, "[CONSOLE] [Kestrel's AntiCheat] Steve failed XRay");
        assertFalse(off.contains("[Alex]"), off);
    }

    @Test
    void job05CheckShowsStatusAndViolations() throws Exception {
        start();
        // The ping set here is what the check command reports.
        run("join Steve", "ping Steve 120");
        run(mine("Steve", 10, 5));
        // A single flag produced both the count of 1 and VL 2.0, so that flag carried a weight of
        // 2.0.
        assertHas(run("cmd console macac check Steve"), "Ping: 120ms  CPS: 0  Server TPS: 20.0",
                "Gamemode: SURVIVAL  Frozen: false  Bypass: false", "Total flags this session: 1", " XRay VL 2.0/15.0");
    }

    @Test
    void job06LogsShowTheFlagHistory() throws Exception {
        start();
        run("join Steve");
        run(mine("Steve", 10, 5));
        // History lines begin with the time as [HH:mm:ss], so the match starts at "] " to stay
        // clear of the clock.
        assertHas(run("cmd console macac logs Steve"), "Steve last 1 flags",
                "] XRay (5 rare ores in 15 blocks mined (10 min)) VL 2.0");
    }

    @Test
    void job07ResetvlClearsViolationLevels() throws Exception {
        start();
        run("join Steve");
        run(mine("Steve", 10, 5));
        assertHas(run("cmd console macac resetvl Steve"), "Cleared violation levels for Steve.");
        assertHas(run("cmd console macac check Steve"), "No active violations.");
    }

    @Test
    void job08BanKicksAnOnlinePlayer() throws Exception {
        start();
        run("join Steve");
        assertHas(run("cmd console macac ban Steve 12h fly"), "Steve was kicked: Kestrel's AntiCheat", "Reason: fly",
                "Banned Steve for 12h. Reason: fly");
        // The ban is written to bans.yml with the console as its issuer.
        assertHas(Files.readString(data().resolve("bans.yml")), "reason: fly", "by: CONSOLE");
    }

    @Test
    void job09UnbanLetsThePlayerJoin() throws Exception {
        start();
        // With no duration and no reason given, the defaults apply.
        run("cmd console macac ban Bob");
        assertHas(run("cmd console macac unban Bob"), "Unbanned Bob.");
        assertHas(run("join Bob"), "Bob joined the game");
    }

    @Test
    void job10BanlistPages() throws Exception {
        start();
        // Nine permanent bans are made in order, P1 first.
        for (int i = 1; i <= 9; i++) run("cmd console macac ban P" + i + " perm");
        String page2 = run("cmd console macac banlist 2");
        // Page 2 of 2 holds P9 but not P8, so a page holds exactly eight bans: eight would leave
        // P8 on page 1, and nine would need only one page.
        assertHas(page2, "Active bans (2/2)", "P9 - Cheating - permanent");
        assertFalse(page2.contains("P8"), page2);
        // With no page number the list opens on page 1.
        assertHas(run("cmd console macac banlist"), "Active bans (1/2)", "P8 - Cheating - permanent");
    }

    @Test
    void job11FreezeHoldsThePlayerAndBansOnLogout() throws Exception {
        // Turns on the ban for logging out while frozen.
        start("punishment:", "  ban-on-freeze-logout: true");
        run("join Alex", "join Steve");
        assertHas(run("cmd console macac freeze Steve"), "[Steve] You have been frozen by staff.", "Steve is now frozen.");
        // The player asks to move to 0.5 64 1.5 but stays at 0.5 64 0.5, while the yaw of 45 and
        // pitch of 10 are kept, as keepLook does for a setback.
        assertHas(run("move Steve 0.5 64 1.5 45 10"), "Steve is at 0.50 64.00 0.50, yaw 45.0, pitch 10.0");
        assertHas(run("interact Steve", "break Steve 0 63 0", "place Steve 0 64 1 STONE", "attack Steve Alex"),
                "cancelled: PlayerInteractEvent", "cancelled: BlockBreakEvent", "cancelled: BlockPlaceEvent",
                "cancelled: PrePlayerAttackEntityEvent");
        // Over 100 ticks the frozen player receives the repeating reminder.
        assertHas(run("tick 100"), "[Steve] You are frozen. Do not log out - wait for a staff member.");
        // Quitting while frozen bans the player, and the next login is refused with the freeze
        // reason.
        assertHas(run("quit Steve", "join Steve"), "logged out while frozen and was banned",
                "Steve could not log in", "Reason: Logged out while frozen");
        // A staff ban that kicks a frozen player stays as given.
        run("cmd console macac freeze Alex", "cmd console macac ban Alex perm xray");
        assertHas(run("cmd console macac banlist"), "Alex - xray - permanent");
    }

    @Test
    void job12ReloadReadsConfigAndBans() throws Exception {
        start();
        run("cmd console macac ban Bob");
        // The new config holds only a prefix, so every other setting falls back to its default on
        // reload.
        Files.write(data().resolve("config.yml"), List.of("prefix: '&7[Test] '"));
        Files.delete(data().resolve("bans.yml"));
        // The new prefix in the reply, together with the empty ban list below, shows that reload
        // rereads both config.yml and bans.yml.
        assertHas(run("cmd console macac reload"), "[CONSOLE] [Test] Configuration and ban list reloaded.");
        assertHas(run("cmd console macac banlist"), "No active bans.");
    }

    @Test
    void job13TabCompletion() throws Exception {
        start();
        // This player holds only macac.check.
        run("join Steve", "join Mod", "perm Mod macac.check");
        // Completion of the first argument lists only the subcommands the sender may use, plus
        // help.
        assertHas(run("tab Mod macac "), "Tab: check, help");
        assertHas(run("tab Mod macac check St"), "Tab: Steve");
        // After a player name, ban completes durations, so "p" offers perm.
        assertHas(run("tab console macac ban Steve p"), "Tab: perm");
    }

    @Test
    void job14UnknownSubcommandAndMissingPermission() throws Exception {
        start();
        run("join Steve");
        assertHas(run("cmd Steve macac nope"), "[Steve] [Kestrel's AntiCheat] Unknown subcommand. Use /macac help.");
        assertHas(run("cmd Steve macac ban Bob"), "[Steve] [Kestrel's AntiCheat] You don't have permission for that.");
        // The refused ban leaves no bans.yml behind.
        assertFalse(Files.exists(data().resolve("bans.yml")));
    }

    @Test
    void job15MovementChecksFlagAndSetBack() throws Exception {
        start();
        List<String> lines = new ArrayList<>();
        // Players far apart, so none stands next to another.
        String[] names = {"Walker", "Clock", "Phaser", "Flyer", "Eater", "Webbed", "Stepper", "Climber", "Faller", "Swimmer"};
        // Player i stands at x = 20i + 0.5, so Walker is at 0.5 and Swimmer at 180.5.
        for (int i = 0; i < names.length; i++) {
            lines.add("join " + names[i]);
            lines.add("teleport " + names[i] + " " + (20 * i + 0.5) + " 64 0.5");
        }
        lines.add("teleport Flyer 60.5 65 0.5");
        lines.add("teleport Faller 160.5 70 0.5");
        lines.add("teleport Swimmer 180.5 63 0.5");
        // A column of water two blocks deep, at y 62 and 63 along x 180 for z 0 to 19, for the
        // Swimmer.
        for (int z = 0; z < 20; z++) lines.addAll(List.of("block 180 63 " + z + " WATER", "block 180 62 " + z + " WATER"));
        // Blocks for each player: a wall at z 2 for Phaser, cobwebs at z 1 and 2 for Webbed, stone
        // under Flyer at 60 64 0, and a two-high wall at x 141 for Climber; Eater starts eating
        // bread.
        lines.addAll(List.of("block 40 64 2 STONE", "block 40 65 2 STONE", "block 100 64 1 COBWEB", "block 100 64 2 COBWEB",
                "block 60 64 0 STONE", "block 141 64 0 STONE", "block 141 65 0 STONE",
                "hand Eater BREAD", "use Eater on", "wait 3000"));
        run(lines.toArray(new String[0]));

        // 0.2 blocks per move stays under the default Speed limit of 0.46.
        assertFalse(run(walk("Walker", 0.5, 64, 0.5, 0, 0, 0.2, 5)).contains("failed"));
        assertHas(run(walk("Walker", 0.5, 64, 1.5, 0, 0, 1, 5)), "Walker failed Speed (1.000 > 0.460 b/tick)",
                "Walker is at 0.50 64.00 5.50, yaw 0.0, pitch 0.0");
        List<String> clock = new ArrayList<>();
        // Eighty moves with no tick between them, turning only the yaw, send movement packets
        // faster than ticks, which raises the timer balance.
        for (int i = 0; i < 80; i++) clock.add("move Clock 20.5 64 0.5 " + i + " 0");
        assertHas(run(clock.toArray(new String[0])), "Clock failed Timer");
        // Moving from z 1.5 to 2.3 reaches into the stone at z 2, so the player is set back to
        // 1.50.
        assertHas(run("move Phaser 40.5 64 1.5", "tick", "move Phaser 40.5 64 2.3", "tick"), "Phaser failed Phase",
                "Phaser is at 40.50 64.00 1.50");
        // A later setback returns to ground that no check refused, not into the wall.
        assertHas(run(walk("Phaser", 40.5, 64, 1.5, 0, 0.4, 0, 4)), "Phaser failed Fly", "Phaser is at 40.50 64.00 1.50");
        // Four rises of 0.4 from y 65 make 1.60 blocks, past the 1.35 maximum; the setback height
        // 66.20 lies 1.20, three rises, above the start.
        assertHas(run(walk("Flyer", 60.5, 65, 0.6, 0, 0.4, 0, 4)), "Flyer failed Fly (rose 1.60 blocks (max 1.35))",
                "Flyer is at 60.50 66.20 0.60");
        // Bread is edible, so slowedItem is true while it is in use, and 0.3 per move is too fast
        // for that.
        assertHas(run(walk("Eater", 80.5, 64, 0.5, 0, 0, 0.3, 8)), "Eater failed NoSlow");
        assertHas(run(walk("Webbed", 100.5, 64, 0.8, 0, 0, 0.3, 4)), "Webbed failed NoWeb");
        // A one-block rise in a single move, from y 64 to 65.
        assertHas(run("move Stepper 120.5 65 0.5"), "Stepper failed Step (dy=1.00 in one move)");
        // Flush against a wall on the +X side, which is no ground to climb from.
        run("move Climber 140.7 64 0.5", "tick");
        assertHas(run(walk("Climber", 140.7, 64, 0.5, 0, 0.1, 0, 10)), "Climber failed Spider (climbing for 10 ticks",
                "Climber is at 140.70 64.00 0.50");
        String[] fall = walk("Faller", 160.5, 70, 0.5, 0, -0.5, 0, 3);
        // Every second line from the first, the move lines, claims ground while the player drops
        // 0.5 per move in mid-air.
        for (int i = 0; i < fall.length; i += 2) fall[i] += " ground";
        assertHas(run(fall), "Faller failed NoFall (spoofed ground while falling)");
        // At y 63 the player's feet are in the top water block, and 15 moves of 0.2 along z stay
        // over the water column.
        assertHas(run(walk("Swimmer", 180.5, 63, 0.5, 0, 0, 0.2, 15)), "Swimmer failed Jesus (walking on water)");
    }

    @Test
    void job16HoverScanFlagsFly() throws Exception {
        start();
        // The move sets the last ground position at 64 0.7 before the teleport lifts the player to
        // y 70.
        run("join Steve", "wait 3000", "move Steve 0.5 64 0.7", "teleport Steve 0.5 70 0.5");
        // With no moves for 80 ticks the hover scan flags on its own and sets back to the last
        // move position, not to the teleport target.
        assertHas(run("tick 80"), "Steve failed Fly (hovering in mid-air", "Steve is at 0.50 64.00 0.70");
    }

    @Test
    void job17CombatFlagsAndCancelsHits() throws Exception {
        start("alerts:", "  throttle-ms: 0");
        run("join Alex", "join Steve", "join Sam", "teleport Steve 0.5 64 4.5", "teleport Sam 2.5 64 3.5", "wait 3000");
        assertHas(run("attack Alex Steve"), "Alex failed Reach (3.70 > 3.45 blocks, ping 0ms)",
                "cancelled: PrePlayerAttackEntityEvent");
        // 300 ms of ping allow 0.9 more blocks.
        assertFalse(run("ping Alex 300", "attack Alex Steve").contains("failed"));
        // A yaw of 180 faces -Z while the target stands at +Z, so the hit lands far outside the
        // view.
        run("teleport Steve 0.5 64 3.5", "move Alex 0.5 64 0.5 180 0");
        assertHas(run("attack Alex Steve"), "Alex failed KillAura (hit outside view, angle 167 deg)",
                "cancelled: PrePlayerAttackEntityEvent");
        run("move Alex 0.5 64 0.5 0 0");
        // Hits that alternate between two targets in quick succession are flagged as multi-target;
        // ping is still 300 ms here, so Reach stays quiet.
        assertHas(run("attack Alex Steve", "attack Alex Sam", "attack Alex Steve", "attack Alex Sam"),
                "Alex failed KillAura (multi-target");
    }

    @Test
    void job18AutoClickerOnHighCps() throws Exception {
        start();
        run("join Steve", "wait 3000");
        List<String> clicks = new ArrayList<>();
        // Twenty-five swings 35 ms apart span 24 × 35 = 840 ms, long enough to count as sustained
        // clicking.
        for (int i = 0; i < 25; i++) clicks.addAll(List.of("swing Steve", "wait 35"));
        assertHas(run(clicks.toArray(new String[0])), "Steve failed AutoClicker (cps=22)");
    }

    @Test
    void job19AutoTotemOnAnInstantRefill() throws Exception {
        start();
        run("join Steve", "wait 3000", "offhand Steve TOTEM_OF_UNDYING");
        // The off hand is refilled one tick after the pop, well inside the 3000 ms refill window,
        // so the refill is judged.
        assertHas(run("totem Steve", "tick", "offhand Steve TOTEM_OF_UNDYING", "tick"), "Steve failed AutoTotem");
        assertHas(run("cmd console macac logs Steve"), "AutoTotem (totem back");
        // Forty ticks pass between pop and refill, and this refill raises no flag.
        assertFalse(run("wait 1000", "totem Steve", "tick 40", "offhand Steve TOTEM_OF_UNDYING", "tick").contains("failed"));
        // The main hand's totem pops first; the off hand's stays and is no refill.
        assertFalse(run("hand Steve TOTEM_OF_UNDYING", "totem Steve", "tick").contains("failed"));
    }

    @Test
    void job20XrayOnRareOreShare() throws Exception {
        start();
        run("join Steve", "join Alex", "join Sam", "gamemode Sam creative");
        // 5 rare in 15 is a third of all blocks mined.
        assertHas(run(mine("Steve", 10, 5)), "Steve failed XRay (5 rare ores in 15 blocks mined (10 min))");
        // 5 rare in 65 is a share of about 7.7 percent, and it does not flag.
        assertFalse(run(mine("Alex", 60, 5)).contains("failed"));
        // A creative player is exempt under baseExempt.
        assertFalse(run(mine("Sam", 0, 5)).contains("failed"));
    }

    @Test
    void job21MaxVlBansOrOnlyAlertsAndVlDecays() throws Exception {
        // Decay runs every second, and four VL is enough to ban.
        start("violations:", "  decay-interval-seconds: 1", "checks:", "  xray:", "    max-vl: 4");
        run("join Steve");
        assertHas(run(mine("Steve", 10, 6)), "Steve was kicked: Kestrel's AntiCheat", "Reason: Cheating (XRay)",
                "[CONSOLE] Steve was banned by Kestrel's AntiCheat for cheating.");
        assertHas(run("join Steve"), "Steve could not log in");

        // The same limits with auto-ban off, to show flags then only alert.
        Files.write(data().resolve("config.yml"), List.of("punishment:", "  auto-ban: false",
                "violations:", "  decay-interval-seconds: 1", "checks:", "  xray:", "    max-vl: 4"));
        run("cmd console macac reload", "join Alex");
        String alerts = run(mine("Alex", 10, 7));
        assertHas(alerts, "Alex failed XRay");
        assertFalse(alerts.contains("kicked"), alerts);
        // VL 6.0 is past the maximum of 4.0, yet the player stays online because auto-ban is off.
        assertHas(run("cmd console macac check Alex"), "XRay VL 6.0/4.0");
        // Twenty ticks bring one decay step, which lowers 6.0 to 5.0.
        run("tick 20");
        assertHas(run("cmd console macac check Alex"), "XRay VL 5.0/4.0");
    }

    @Test
    void job22BansOutliveARestart() throws Exception {
        start();
        run("cmd console macac ban Bob 2h");
        // Restarting reloads the ban from bans.yml.
        assertHas(start(), "1 active ban(s).");
        // The two-hour ban has run a few milliseconds, so it shows from 1h 59m onwards.
        assertHas(run("cmd console macac banlist"), "Bob - Cheating - 1h 59m");
    }
}
