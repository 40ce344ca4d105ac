/*
 * Bukkit event handlers keep per-player state in PlayerData up to date and pass suspicious
 * patterns to the plugin's violation manager, cancelling or rewriting events where a check or a
 * freeze calls for it. Teleport, respawn, world, game mode, flight, velocity and damage handlers
 * only store grace, velocity and air timestamps that later move and swing handling reads through
 * Util's exemption helpers. onMove runs the packet-clock check on each move and hands real
 * position changes to movement, which runs its checks in a fixed order and stops at the first flag
 * that returns true or at the first setback. Freeze state lives in the plugin and is read by the
 * interact, block, hit and move handlers, while the quit handler clears it. Bans are looked up
 * both before login and again at join.
 */
package com.selvolix.anticheat;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Single listener class carrying the checks: bans on login, movement, combat, totem pops, xray,
 * autoclicker and the freeze guards. Most handlers are wrapped so one check can never break the server.
 */
public final class CheckListener implements Listener {

    /**
     * Shared plugin handle: the source of settings, per-player data, bans, violations, freeze
     * state and the totem tracker used by every handler.
     */
    private final SelvolixAntiCheat plugin;
    private final CombatChecks combat;

    CheckListener(SelvolixAntiCheat plugin) {
        this.plugin = plugin;
        // One CombatChecks instance per listener, built with the same plugin; onHit delegates to
        // it and combat() exposes it.
        this.combat = new CombatChecks(plugin);
    }

    CombatChecks combat() { return combat; }

    // ----------------------------------------------------------------- join / quit

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent e) {
        try {
            // A null entry means no ban matches the UUID or the name; LOWEST priority lets this
            // run before other pre-login listeners.
            BanManager.Entry b = plugin.bans().find(e.getUniqueId(), e.getName());
            if (b != null) e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, plugin.bans().screen(b));
        } catch (Throwable t) { plugin.problem("prelogin", t); }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        try {
            Player p = e.getPlayer();
            // The join time is stored first, then the air baseline is set to the spawn height, so
            // Fly measures rise from where the player appeared.
            plugin.data(p).onJoin(System.currentTimeMillis());
            plugin.data(p).resetAir(p.getLocation().getY());
            // kick banned players who got past the pre-login check
            BanManager.Entry b = plugin.bans().find(p.getUniqueId(), p.getName());
            if (b != null) {
                String screen = plugin.bans().screen(b);
                // The kick runs as a scheduled task on a later tick; the isOnline test skips a
                // player who has already left by then.
                Bukkit.getScheduler().runTask(plugin, () -> { if (p.isOnline()) p.kickPlayer(screen); });
            }
        } catch (Throwable t) { plugin.problem("join", t); }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        try {
            Player p = e.getPlayer();
            // The quit time is stored on the player's data, which stays reachable through
            // plugin.data.
            plugin.data(p).lastSeen = System.currentTimeMillis();
            // The ban below depends on setFrozen's result, and is skipped when a ban already kicked
            // the player. The freeze entry is cleared either way, so a returning player starts
            // unfrozen.
            if (plugin.setFrozen(p.getUniqueId(), false)) {
                Settings s = plugin.settings();
                // The existing-ban lookup keeps a player who was already banned from getting a
                // second entry.
                if (s.banOnFreezeLogout && plugin.bans().find(p.getUniqueId(), p.getName()) == null) {
                    // logging out while frozen is treated as evasion and banned
                    plugin.bans().ban(p.getUniqueId(), p.getName(), "Logged out while frozen",
                            "Selvolix's AntiCheat", s.banDurationMs);
                    plugin.getLogger().warning(p.getName() + " logged out while frozen and was banned.");
                }
            }
        } catch (Throwable t) { plugin.problem("quit", t); }
    }

    // ----------------------------------------------------------------- grace triggers

    @EventHandler(priority = EventPriority.MONITOR)
    public void onTeleport(PlayerTeleportEvent e) {
        // Grace windows differ by cause: 1500 ms for teleports, 2500 ms for respawn and world
        // change, 3000 ms for game mode and flight toggles.
        grace(e.getPlayer(), 1500);
        // Fly measures the rise from where the teleport lands, not from the old ground.
        try { plugin.data(e.getPlayer()).resetAir(e.getTo().getY()); }
        catch (Throwable t) { plugin.problem("teleport", t); }
    }
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent e) {
        grace(e.getPlayer(), 2500);
        try { plugin.data(e.getPlayer()).resetAir(e.getRespawnLocation().getY()); }
        catch (Throwable t) { plugin.problem("respawn", t); }
    }
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent e) {
        grace(e.getPlayer(), 2500);
        try { plugin.data(e.getPlayer()).resetAir(e.getPlayer().getLocation().getY()); }
        catch (Throwable t) { plugin.problem("world", t); }
    }
    @EventHandler(priority = EventPriority.MONITOR) public void onGameMode(PlayerGameModeChangeEvent e) { grace(e.getPlayer(), 3000); }
    @EventHandler(priority = EventPriority.MONITOR) public void onFlightToggle(PlayerToggleFlightEvent e) { grace(e.getPlayer(), 3000); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onVelocity(PlayerVelocityEvent e) {
        // Each write replaces the deadline, so the latest event wins: a velocity at t sets t+3000,
        // and a hit at t+100 then resets it to t+2100.
        try { plugin.data(e.getPlayer()).velocityUntil = System.currentTimeMillis() + 3000; }
        catch (Throwable t) { plugin.problem("velocity", t); }
    }

    // taking damage may knock a player around, so open a short velocity window
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDamaged(EntityDamageEvent e) {
        try { if (e.getEntity() instanceof Player p) plugin.data(p).velocityUntil = System.currentTimeMillis() + 2000; }
        catch (Throwable t) { plugin.problem("damaged", t); }
    }

    // ----------------------------------------------------------------- totem

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTotemPop(EntityResurrectEvent e) {
        try {
            // ignoreCancelled means a cancelled resurrect, where no totem is used, is never
            // counted.
            if (e.getEntity() instanceof Player p) plugin.totem().onPop(p);
        } catch (Throwable t) { plugin.problem("totem", t); }
    }

    // ----------------------------------------------------------------- x-ray

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMineStats(BlockBreakEvent e) {
        try {
            Settings s = plugin.settings();
            if (!s.check("XRay").enabled) return;
            Player p = e.getPlayer();
            // creative players and anyone with the bypass node are never inspected
            if (p.getGameMode().name().equals("CREATIVE") || p.hasPermission("macac.bypass")) return;
            // Blocks are compared by material name, so only these three strings count as rare and
            // every other broken block only adds to the total.
            String t = e.getBlock().getType().name();
            boolean rare = t.equals("DIAMOND_ORE") || t.equals("DEEPSLATE_DIAMOND_ORE") || t.equals("ANCIENT_DEBRIS");
            PlayerData d = plugin.data(p);
            // The tracker gets the rare flag, the time, the minimum rare count and the ratio; on a
            // true result, lastRare and lastTotal fill the flag message.
            if (d.xray.add(rare, System.currentTimeMillis(), s.xrayMinRare, s.xrayRatio)) {
                plugin.violations().flag(p, d, "XRay", 2,
                        String.format(Locale.ROOT, "%d rare ores in %d blocks mined (10 min)",
                                d.xray.lastRare, d.xray.lastTotal));
            }
        } catch (Throwable t) { plugin.problem("xray", t); }
    }

    // ----------------------------------------------------------------- helpers

    private void grace(Player p, long ms) {
        // The grace window is opened from the current wall-clock time for ms milliseconds.
        try { plugin.data(p).grace(System.currentTimeMillis(), ms); }
        catch (Throwable t) { plugin.problem("grace", t); }
    }

    // ----------------------------------------------------------------- freeze
    // Frozen players cannot interact, break or place blocks.

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFrozenInteract(PlayerInteractEvent e) {
        // HIGHEST priority with ignoreCancelled lets these freeze guards act late and skip events
        // already cancelled; unlike the other handlers they are not wrapped in a try.
        if (plugin.isFrozen(e.getPlayer().getUniqueId())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFrozenBreak(BlockBreakEvent e) {
        if (plugin.isFrozen(e.getPlayer().getUniqueId())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFrozenPlace(BlockPlaceEvent e) {
        if (plugin.isFrozen(e.getPlayer().getUniqueId())) e.setCancelled(true);
    }

    // ----------------------------------------------------------------- autoclicker

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSwing(PlayerAnimationEvent e) {
        try {
            Player p = e.getPlayer();
            PlayerData d = plugin.data(p);
            long now = System.nanoTime();
            // The swing time is recorded before the AutoClicker switch is checked, because onHit
            // needs it to accept a hit even when this check is off.
            d.lastSwingNs = now;
            Settings s = plugin.settings();
            if (!s.check("AutoClicker").enabled) return;
            long ms = System.currentTimeMillis();
            // The analyzer is fed on every swing, including exempt ones, so its window and
            // interval history stay continuous.
            int res = d.clicks.add(now, s.maxCps, s.clickSamples, s.clickStdev, s.clickMeanMax);
            // Exemption only suppresses the flag, not the analysis.
            if (res == ClickAnalyzer.NONE || Util.baseExempt(plugin, p, d, ms)) return;
            if (res == ClickAnalyzer.HIGH_CPS) {
                // Weight grows with the excess over the limit: with maxCps 20 and 24 clicks, 1.0 +
                // 4 × 0.25 = 2.0.
                plugin.violations().flag(p, d, "AutoClicker", 1.0 + (d.clicks.lastCps - s.maxCps) * 0.25,
                        "cps=" + d.clicks.lastCps);
            } else {
                plugin.violations().flag(p, d, "AutoClicker", 2,
                        String.format(Locale.ROOT, "robotic clicks, mean=%.0fms stdev=%.2fms",
                                d.clicks.lastMean, d.clicks.lastStdev));
            }
        } catch (Throwable t) { plugin.problem("swing", t); }
    }

    // ----------------------------------------------------------------- combat

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        try {
            // Only a player damager counts, so projectile hits, whose damager is the projectile,
            // are skipped.
            if (!(e.getDamager() instanceof Player p)) return;
            // frozen players cannot deal damage
            if (plugin.isFrozen(p.getUniqueId())) { e.setCancelled(true); return; }
            // When plugin.hasPreAttack() is true the combat checks here are skipped, while the
            // frozen cancel above still applies.
            if (plugin.hasPreAttack()) return;
            if (e.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return; // only direct melee hits
            PlayerData d = plugin.data(p);
            // A hit with no swing animation in the last second (1,000,000,000 ns) is left alone
            // instead of analyzed.
            if (System.nanoTime() - d.lastSwingNs > 1_000_000_000L) return; // no swing within the last second
            // A true result from combat.handle cancels the damage.
            if (combat.handle(p, e.getEntity())) e.setCancelled(true);
        } catch (Throwable t) { plugin.problem("hit", t); }
    }

    // ----------------------------------------------------------------- movement

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        try {
            Player p = e.getPlayer();
            Location from = e.getFrom();
            Location to = e.getTo();
            if (to == null) return;
            // Exact coordinate comparison, so a rotation-only packet is not a move.
            boolean moved = from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ();

            // a frozen player is kept in place but may still look around
            if (plugin.isFrozen(p.getUniqueId())) {
                // keepLook puts the player back at from while keeping the new view direction.
                if (moved) e.setTo(Util.keepLook(from, to));
                return;
            }

            PlayerData d = plugin.data(p);
            long ms = System.currentTimeMillis();
            long ns = System.nanoTime();
            Settings s = plugin.settings();

            // ---- timer / packet clock
            Settings.CheckCfg timer = s.check("Timer");
            if (timer.enabled && !Util.baseExempt(plugin, p, d, ms)) {
                // The returned value is how far the packet clock runs ahead of real time, in
                // milliseconds.
                double ahead = d.timer.onPacket(ns);
                if (ahead > s.timerThreshold) {
                    // The clock is cleared once it crosses the threshold, so one burst is flagged
                    // once instead of on every following packet.
                    d.timer.clear();
                    if (plugin.violations().flag(p, d, "Timer", 1,
                            String.format(Locale.ROOT, "%.0fms ahead of real time", ahead))) return;
                    // A setback only applies to real moves; a rotation packet has no position to
                    // undo.
                    if (timer.setback && moved) { e.setTo(Util.keepLook(from, to)); return; }
                }
            } else {
                // While the check is off or the player is exempt, the clock is restarted at the
                // current time, so any backlog is dropped.
                d.timer.reset(ns);
            }

            // Rotation-only packets stop here, after the Timer check has counted them.
            if (!moved) return;
            movement(e, p, d, from, to, ms);
        } catch (Throwable t) { plugin.problem("move", t); }
    }

    private void movement(PlayerMoveEvent e, Player p, PlayerData d, Location from, Location to, long ms) {
        Settings s = plugin.settings();
        ViolationManager vm = plugin.violations();
        // Exemption and grounding are worked out once per move and reused by every check below.
        boolean exempt = Util.moveExempt(plugin, p, d, ms);
        boolean grounded = Util.supported(to);

        double hx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double hz = to.getZ() - from.getZ();
        // Horizontal distance per move in blocks: hx 0.3 and hz 0.4 give 0.5.
        double hSpeed = Math.sqrt(hx * hx + hz * hz);

        // ---- bookkeeping: air cycles, ground memory, ice / bounce zones
        if (exempt) {
            // While exempt, the air baseline and ground memory follow the player, so checks resume
            // from the current spot.
            d.resetAir(to.getY());
            if (grounded) d.lastGround = to.clone();
            d.wasAir = !grounded;
            return;
        }

        if (grounded) {
            // The block underneath is only looked up on landing or on fast grounded moves.
            if (hSpeed > 0.25 || d.wasAir) { // touching down or sliding
                String under = Util.groundName(to);
                // Ice or soul blocks open a 1500 ms window that multiplies the Speed limit by 2.6
                // and turns off NoSlow.
                if (under.contains("ICE") || under.contains("SOUL")) d.iceUntil = ms + 1500;
                // Slime, honey or bed blocks open a 5000 ms window in which Step, Fly and Spider
                // do not run.
                if (under.contains("SLIME") || under.contains("HONEY") || under.contains("BED")) d.bounceUntil = ms + 5000;
            }
            d.wasAir = false;
            // Touching real ground clears any NoFall streak.
            d.noFall = 0;
        } else {
            d.wasAir = true;
        }

        // ---- speed allowance: speed potion and walk speed
        double speedFactor = 1.0;
        PotionEffect spd = p.getPotionEffect(PotionEffectType.SPEED);
        // Amplifier 0 (Speed I) gives ×1.2; amplifier 1 gives ×1.4.
        if (spd != null) speedFactor *= 1.0 + 0.2 * (spd.getAmplifier() + 1);
        // Default walk speed 0.2 gives ×1, 0.4 gives ×2; Math.max keeps a slower walk speed from
        // tightening the limits.
        speedFactor *= Math.max(1, p.getWalkSpeed() / 0.2f);

        // rising-motion streak (spider evidence)
        if (dy > 0.03) d.rising++; else d.rising = 0;

        // ---- Speed
        Settings.CheckCfg speed = s.check("Speed");
        if (speed.enabled && hSpeed > 0) {
            double max = s.speedMax * speedFactor;
            // As an example, speedMax 0.3 with Speed II gives 0.42, or 1.092 on ice.
            if (ms < d.iceUntil) max *= 2.6;
            if (hSpeed > max) {
                d.speedBuffer += 1;
                // A single fast move is not enough; the buffer has to climb to the configured
                // count first.
                if (d.speedBuffer >= s.speedBuffer) {
                    // Holding a spear or ending in liquid empties the buffer without a flag.
                    if (Util.holdingSpear(p) || Util.liquidAt(to)) {
                        d.speedBuffer = 0; // spears / liquids — ignore entirely
                    } else {
                        // Weight is 1 + (ratio − 1) × 3, capped at 4: 0.63 against a limit of 0.42
                        // is a ratio of 1.5, so 2.5.
                        boolean triggered = vm.flag(p, d, "Speed", Math.min(4, 1 + (hSpeed / max - 1) * 3),
                                String.format(Locale.ROOT, "%.3f > %.3f b/tick", hSpeed, max));
                        // The buffer drops to two below the threshold, so two more fast moves flag
                        // again: with a threshold of 5, it becomes 3.
                        d.speedBuffer = Math.max(0, s.speedBuffer - 2);
                        // When flag returns true, handling of this move ends with no setback and
                        // no later checks.
                        if (triggered) return;
                        if (speed.setback) { e.setTo(Util.keepLook(from, to)); return; }
                    }
                }
            } else {
                // Each normal move removes 0.25, so four clean moves cancel one fast one.
                d.speedBuffer = Math.max(0, d.speedBuffer - 0.25);
            }
        }

        // ---- Phase: moved from a free position into solid blocks
        Settings.CheckCfg phase = s.check("Phase");
        // Only entering solid blocks from a free spot flags; staying inside does not flag again.
        if (phase.enabled && Util.occluded(to) && !Util.occluded(from)) {
            if (vm.flag(p, d, "Phase", 3, "moved inside solid blocks")) return;
            if (phase.setback) { e.setTo(Util.keepLook(from, to)); return; }
        }

        // ---- NoSlow: moving at full tilt while using an item that should slow the player
        Settings.CheckCfg noslow = s.check("NoSlow");
        if (noslow.enabled) {
            // Grounded, off ice, moving with the hand raised and a slowing item; any other move
            // resets the streak to zero.
            if (grounded && ms >= d.iceUntil && hSpeed > 0 && p.isHandRaised() && Util.slowedItem(p)) {
                double max = s.noSlowSpeed * speedFactor;
                if (hSpeed > max) {
                    d.noSlow++;
                    // A streak of fast moves is needed; a slow move inside the state lowers the
                    // count by one.
                    if (d.noSlow >= s.noSlowTicks) {
                        d.noSlow = 0;
                        if (vm.flag(p, d, "NoSlow", 1.5,
                                String.format(Locale.ROOT, "%.3f > %.3f b/tick while using an item", hSpeed, max))) return;
                        if (noslow.setback) { e.setTo(Util.keepLook(from, to)); return; }
                    }
                } else d.noSlow = Math.max(0, d.noSlow - 1);
            } else d.noSlow = 0;
        }

        // ---- NoWeb: full speed through cobwebs
        Settings.CheckCfg noweb = s.check("NoWeb");
        if (noweb.enabled) {
            // The block at the player's feet must be a cobweb; leaving it or moving slowly clears
            // the streak.
            if (hSpeed > s.noWebSpeed * speedFactor && to.getBlock().getType().name().equals("COBWEB")) {
                d.noWeb++;
                if (d.noWeb >= s.noWebTicks) {
                    d.noWeb = 0;
                    if (vm.flag(p, d, "NoWeb", 2,
                            String.format(Locale.ROOT, "%.3f b/tick inside a cobweb", hSpeed))) return;
                    if (noweb.setback) { e.setTo(Util.keepLook(from, to)); return; }
                }
            } else d.noWeb = 0;
        }

        // ---- Step: rising unnaturally high in one move
        int jumpLvl = Util.jumpBoost(p);
        Settings.CheckCfg step = s.check("Step");
        // As an example, a stepMax of 0.6 with a jumpBoost value of 2 allows dy up to 0.84.
        if (step.enabled && dy > (s.stepMax + 0.12 * jumpLvl) && ms >= d.bounceUntil
                && !Util.inSpecial(from) && !Util.inSpecial(to) && !Util.entityNear(p)) {
            if (vm.flag(p, d, "Step", 2,
                    String.format(Locale.ROOT, "dy=%.2f in one move", dy))) return;
            if (step.setback) { e.setTo(Util.keepLook(from, to)); return; }
        }

        // ---- Fly: total rise since leaving the ground
        Settings.CheckCfg fly = s.check("Fly");
        // Only rising airborne moves are checked, outside a bounce window.
        if (fly.enabled && !grounded && dy > 0 && ms >= d.bounceUntil) {
            // Total rise above the Y recorded on leaving the ground, not the size of this single
            // move.
            double rise = to.getY() - d.airStartY;
            // Each jumpBoost unit allows 0.9 more blocks of rise.
            double max = s.flyMaxRise + 0.9 * jumpLvl;
            if (rise > max && Util.clear(to) && !Util.inSpecial(to)
                    && !p.hasPotionEffect(PotionEffectType.LEVITATION) && !Util.entityNear(p)) {
                boolean triggered = vm.flag(p, d, "Fly", 2,
                        String.format(Locale.ROOT, "rose %.2f blocks (max %.2f)", rise, max));
                Location setTo = d.lastGround != null ? d.lastGround : from;
                // The air baseline moves to the setback target even when no setback is applied, so
                // the next measurement starts from there.
                d.airStartY = setTo.getY();
                if (triggered) return;
                if (fly.setback) { e.setTo(Util.keepLook(setTo, to)); return; }
            }
        }

        // ---- Spider: rising for many consecutive moves without a climbable
        Settings.CheckCfg spider = s.check("Spider");
        // Each jumpBoost unit allows two more rising moves before Spider looks at the streak.
        if (spider.enabled && d.rising >= s.spiderRising + 2 * jumpLvl && ms >= d.bounceUntil) {
            if (Util.inSpecial(to) || Util.inSpecial(from)
                    || p.hasPotionEffect(PotionEffectType.LEVITATION) || Util.entityNear(p)) {
                // Climbables, levitation or nearby entities excuse the streak and clear it without
                // a flag.
                d.rising = 0;
            } else {
                int streak = d.rising;
                d.rising = 0;
                if (vm.flag(p, d, "Spider", 2, "climbing for " + streak + " ticks without ladder/vines")) return;
                if (spider.setback) { e.setTo(Util.keepLook(d.lastGround != null ? d.lastGround : from, to)); return; }
            }
        }

        // ---- NoFall: claims to be grounded while clearly falling into empty space
        Settings.CheckCfg nofall = s.check("NoFall");
        if (nofall.enabled) {
            // The player is not supported by blocks, is falling faster than 0.1 per move, yet
            // reports being on the ground.
            if (!grounded && dy < -0.1 && p.isOnGround()) {
                if (Util.clear(to)) {
                    d.noFall++;
                    // A streak of such moves is needed; the counter resets once the check has been
                    // evaluated, even if it is excused.
                    if (d.noFall >= s.noFallTicks) {
                        d.noFall = 0;
                        if (!Util.inSpecial(to) && !Util.entityNear(p)) {
                            if (vm.flag(p, d, "NoFall", 1, "spoofed ground while falling")) return;
                            // The NoFall setback needs a remembered ground position.
                            if (nofall.setback && d.lastGround != null) { e.setTo(Util.keepLook(d.lastGround, to)); return; }
                        }
                    }
                } else d.noFall = 0;
            } else if (grounded) d.noFall = 0;
        }

        // ---- Jesus: level movement on the water surface
        Settings.CheckCfg jesus = s.check("Jesus");
        if (jesus.enabled) {
            // Only level moves, within 1e-9, with some horizontal motion count; standing still
            // keeps the count.
            if (Math.abs(dy) < 1e-9 && hSpeed > 0) {
                World w = to.getWorld();
                int bx = to.getBlockX(), by = to.getBlockY(), bz = to.getBlockZ();
                // The feet block and the block below are water while the block above is not, which
                // places the player at the surface.
                if (w != null && w.getBlockAt(bx, by, bz).getType().name().equals("WATER")
                        && w.getBlockAt(bx, by - 1, bz).getType().name().equals("WATER")
                        && !w.getBlockAt(bx, by + 1, bz).getType().name().equals("WATER")) {
                    d.jesus++;
                    if (d.jesus >= s.jesusTicks) {
                        d.jesus = 0;
                        if (vm.flag(p, d, "Jesus", 1.5, "walking on water")) return;
                        // The setback applies only when a ground position is remembered.
                        if (jesus.setback && d.lastGround != null) { e.setTo(Util.keepLook(d.lastGround, to)); return; }
                    }
                } else d.jesus = 0;
            } else if (Math.abs(dy) >= 1e-9) {
                // Any vertical motion breaks the water-walking streak.
                d.jesus = 0;
            }
        }

        // Fly measures total rise from this Y, and setbacks return here; only a grounded move that
        // no check set back moves them.
        if (grounded) {
            d.airStartY = to.getY();
            // A clone is stored because Location objects are mutable.
            d.lastGround = to.clone();
        }
    }
}
