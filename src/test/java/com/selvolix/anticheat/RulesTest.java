/*
 * Tests the parsers and counters behind the jobs directly, each group with worked numbers:
 * durations, click rhythm, the timer balance, settings fallbacks and the XRay window. The later
 * tests start the server to drive BanManager, ViolationManager, command argument limits and
 * exemptions without scripted movement. Times handed to ClickAnalyzer and TimerBalance are
 * nanoseconds, built from a 1,000,000 multiplier.
 */
package com.selvolix.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, related cases grouped. */
class RulesTest extends ServerTest {

    @Test
    void durationsParseAndFormat() {
        // 1h is 3,600,000 ms and 30m is 1,800,000 ms, 5,400,000 together.
        assertEquals(5_400_000L, DurationUtil.parse("1h30m"));
        // Surrounding spaces are ignored and an upper-case unit is accepted: one week is
        // 604,800,000 ms, plus 2,000 ms.
        assertEquals(604_800_000L + 2_000L, DurationUtil.parse(" 1W2s "));
        assertEquals(DurationUtil.PERMANENT, DurationUtil.parse("perm"));
        // Rejected are empty text, a bare number, a bare unit, an unknown unit, durations that sum
        // to zero and an oversized day count.
        for (String bad : new String[] {"", "10", "d", "10x", "0s", "0d0h", "999999999d"}) {
            assertThrows(IllegalArgumentException.class, () -> DurationUtil.parse(bad), bad);
        }
        // 90,061,000 ms is 1d 1h 1m 1s, yet it prints without the seconds, while 3,725,000 ms
        // keeps them as 1h 2m 5s.
        assertEquals("1d 1h 1m", DurationUtil.format(90_061_000L));
        assertEquals("1h 2m 5s", DurationUtil.format(3_725_000L));
        assertEquals("0s", DurationUtil.format(999));
        assertEquals("permanent", DurationUtil.format(-5));
    }

    @Test
    void clicksFlagHighCpsOverRhythm() {
        long ms = 1_000_000L;
        // A 25-click burst within 240 ms is fast but too short.
        ClickAnalyzer burst = new ClickAnalyzer();
        int verdict = ClickAnalyzer.NONE;
        // Clicks 10 ms apart: 25 of them span only 240 ms.
        for (int i = 1; i <= 25; i++) verdict = burst.add(i * 10 * ms, 22, 30, 2.0, 125.0);
        assertEquals(ClickAnalyzer.NONE, verdict);
        // 25 clicks 40 ms apart span 960 ms: high CPS wins over the even rhythm.
        ClickAnalyzer fast = new ClickAnalyzer();
        // Clicks 40 ms apart: 25 of them span 24 × 40 = 960 ms.
        for (int i = 1; i <= 25; i++) verdict = fast.add(i * 40 * ms, 22, 20, 2.0, 125.0);
        assertEquals(ClickAnalyzer.HIGH_CPS, verdict);
        // 31 clicks exactly 100 ms apart: robotic; with 10 ms of jitter: human.
        ClickAnalyzer even = new ClickAnalyzer();
        ClickAnalyzer jitter = new ClickAnalyzer();
        int human = ClickAnalyzer.NONE;
        for (int i = 1; i <= 31; i++) {
            verdict = even.add(i * 100 * ms, 22, 30, 2.0, 125.0);
            // Odd clicks come 10 ms late, so the gaps alternate between 90 and 110 ms instead of a
            // steady 100.
            human = jitter.add((i * 100 + (i % 2) * 10) * ms, 22, 30, 2.0, 125.0);
        }
        assertEquals(ClickAnalyzer.ROBOTIC, verdict);
        assertEquals(ClickAnalyzer.NONE, human);
    }

    @Test
    void timerBalanceRisesOnFastPacketsAndHasAFloor() {
        long ms = 1_000_000L;
        TimerBalance t = new TimerBalance();
        // The first packet only sets the reference time; 40 ms later the balance gains 50 - 40 =
        // 10, and after 60 ms more it loses 10, back to 0.
        assertEquals(0, t.onPacket(1000 * ms));
        assertEquals(10, t.onPacket(1040 * ms), 1e-9);
        assertEquals(0, t.onPacket(1100 * ms), 1e-9);
        // A gap of about 99 seconds would push the balance far below zero, so it stops at the
        // floor.
        assertEquals(TimerBalance.FLOOR_MS, t.onPacket(100_000 * ms), 1e-9);
        t.clear();
        // After clear, a packet 30 ms after the last one adds 50 - 30 = 20 to a balance that
        // starts from 0.
        assertEquals(20, t.onPacket(100_030 * ms), 1e-9);
    }

    @Test
    void settingsFallBackToDefaults() {
        YamlConfiguration c = new YamlConfiguration();
        c.set("violations.decay-interval-seconds", 0);
        c.set("punishment.ban-duration", "soon");
        c.set("checks.reach.max-vl", 4);
        Settings s = new Settings(c);
        // A decay interval of 0 is raised to 1, and the unparseable "soon" gives way to
        // 864,000,000 ms, ten days.
        assertEquals(1, s.decayInterval);
        assertEquals(864_000_000L, s.banDurationMs);
        assertEquals(4, s.check("Reach").maxVl);
        assertEquals(15, s.check("Speed").maxVl);
        assertEquals(0.46, s.speedMax);
        assertEquals(5, s.banScreen.size());
        // Check names are looked up case-sensitively, so "speed" finds nothing.
        assertNull(s.check("speed"));
    }

    @Test
    void xrayForgetsBlocksAfterTenMinutes() {
        XrayStats x = new XrayStats();
        // Forty plain blocks at time 0 are 600,001 ms old by the next adds, past the 600,000 ms
        // window, so they drop out.
        for (int i = 0; i < 40; i++) x.add(false, 0, 5, 0.12);
        for (int i = 0; i < 4; i++) assertFalse(x.add(true, 600_001, 5, 0.12));
        // The fifth rare block makes 5 rare of 5 in total, meeting the minimum of 5 and a share of
        // 5 ≥ 0.12 × 5.
        assertTrue(x.add(true, 600_001, 5, 0.12));
        assertEquals(5, x.lastTotal);
    }

    @Test
    void bansExpireArePurgedAndReloadFromFile() throws Exception {
        start();
        BanManager bans = plugin.bans();
        UUID old = UUID.randomUUID();
        UUID kept = UUID.randomUUID();
        // A ban lasting 1 ms has expired after the 5 ms sleep.
        bans.ban(old, "Old", "x", "test", 1);
        bans.ban(kept, "Kept", "fly", "test", 60_000);
        bans.ban(null, "Named", "x", "test", -1);
        Thread.sleep(5);
        assertNull(bans.find(old, "Old"));
        // The expired ban is neither found nor listed, though it stays stored until purgeExpired
        // removes it and rewrites bans.yml.
        assertEquals(2, bans.active().size());
        assertEquals(1, bans.purgeExpired());
        assertFalse(Files.readString(data().resolve("bans.yml")).contains("Old"));

        // A fresh manager reading bans.yml finds the kept ban by UUID alone.
        BanManager reloaded = new BanManager(plugin);
        reloaded.load();
        assertEquals("fly", reloaded.find(kept, null).reason);
        // A name-keyed ban is stored with an empty UUID, and found by name in any case.
        assertNull(reloaded.find(null, "NAMED").uuid);
    }

    @Test
    void violationsThrottleInstantBanPunishOffAndDecay() throws Exception {
        // Speed bans on its first flag; Fly is never punished and has a maximum VL of 1.
        start("checks:", "  speed:", "    instant-ban: true", "  fly:", "    punish: false", "    max-vl: 1");
        run("join Steve");
        Player p = Bukkit.getPlayerExact("Steve");
        PlayerData d = plugin.data(p);
        ViolationManager vm = plugin.violations();
        // Fly is past its max-vl but not punished; the second alert falls within the throttle.
        assertFalse(vm.flag(p, d, "Fly", 1.5, "a"));
        assertFalse(vm.flag(p, d, "Fly", 1.5, "b"));
        String printed = run();
        // Both flags are stored, but the default alert throttle lets only the first print.
        assertEquals(1, printed.split("failed Fly", -1).length - 1, printed);
        assertEquals(2, d.history.size());
        assertTrue(p.isOnline());
        // Each decay lowers the VL by 1; at 0 the entry is dropped.
        vm.decay();
        // Two flags of 1.5 make 3.0, and one decay of 1 leaves 2.0; two more reach 0, and the
        // entry is removed.
        assertEquals(2.0, d.getVl("Fly"));
        vm.decay();
        vm.decay();
        assertFalse(d.vl.containsKey("Fly"));
        // An instant-ban check bans on its first flag.
        assertTrue(vm.flag(p, d, "Speed", 0.5, "c"));
        assertFalse(p.isOnline());
    }

    @Test
    void commandArgumentsAreClamped() throws Exception {
        start();
        run("join Steve");
        Player p = Bukkit.getPlayerExact("Steve");
        // Weight-0 flags fill the history with 45 entries without raising any VL.
        for (int i = 0; i < 45; i++) plugin.violations().flag(p, plugin.data(p), "Speed", 0, "n" + i);
        // A count of 0 is raised to 1, 100 is cut to 40, and text that is not a number falls back
        // to 10.
        assertHas(run("cmd console macac logs Steve 0"), "Steve last 1 flags");
        assertHas(run("cmd console macac logs Steve 100"), "Steve last 40 flags");
        assertHas(run("cmd console macac logs Steve many"), "Steve last 10 flags");
        // "fly" is not a duration, so the default ten days apply and the word becomes part of the
        // reason.
        assertHas(run("cmd console macac ban Bob fly hacks"), "Banned Bob for 10d. Reason: fly hacks");
        // A page past the end shows the last page.
        assertHas(run("cmd console macac banlist 99"), "Active bans (1/1)");
    }

    @Test
    void graceWindowsBypassAndLowTpsFlagNothing() throws Exception {
        start();
        // Old is past the grace window; Fresh joins after the wait and is still inside it; Pushed
        // has just taken velocity, which sets velocityUntil.
        run("join Old", "join Creator", "join Bypass", "join Pushed", "gamemode Creator creative",
                "perm Bypass macac.bypass", "wait 3000", "join Fresh", "velocity Pushed");
        for (String name : new String[] {"Fresh", "Creator", "Bypass", "Pushed"}) {
            // One block per move is over twice the 0.46 limit, so only an exemption keeps these
            // players from flagging.
            assertFalse(run(walk(name, 0.5, 64, 0.5, 0, 0, 1, 6)).contains("failed"), name);
        }
        assertHas(run(walk("Old", 0.5, 64, 0.5, 0, 0, 1, 6)), "Old failed Speed");
        // A min-tps of 21 is above the 20.0 a server can report, so every player is exempt after
        // the reload.
        Files.write(data().resolve("config.yml"), List.of("performance:", "  min-tps: 21"));
        run("cmd console macac reload");
        assertFalse(run(walk("Old", 0.5, 64, 5.5, 0, 0, 1, 6)).contains("failed"));
    }

    @Test
    void totemReactionIsTheDelayLessPing() throws Exception {
        start();
        // About 100 ms from pop to refill, less 60 ms of ping: a suspicious reaction, light weight.
        run("join Steve", "wait 3000", "ping Steve 60", "offhand Steve TOTEM_OF_UNDYING", "totem Steve", "tick", "tick",
                "offhand Steve TOTEM_OF_UNDYING", "tick");
        // VL 1.0 shows that judge chose the weight of 1, not 3: the delay was above the instant
        // limit and the reaction at or above the blatant one.
        assertHas(run("cmd console macac check Steve"), " AutoTotem VL 1.0/15.0");
    }
}
