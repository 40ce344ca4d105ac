package com.selvolix.anticheat;

import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Shared helpers of the checks and commands: colours, ping, exemptions and the blocks around a
 * player.
 */
final class Util {

    /** Items whose use slows walking, besides food. */
    private static final Set<String> SLOWING = Set.of("BOW", "CROSSBOW", "SHIELD", "TRIDENT", "POTION",
            "MILK_BUCKET", "SPYGLASS", "GOAT_HORN");

    private Util() {}

    static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    static int ping(Player p) {
        return p.getPing();
    }

    /**
     * True while no check may flag the player: grace window, creative or spectator, the bypass node,
     * or a server running under performance.min-tps.
     */
    static boolean baseExempt(SelvolixAntiCheat plugin, Player p, PlayerData d, long now) {
        String mode = p.getGameMode().name();
        return now < d.exemptUntil || mode.equals("CREATIVE") || mode.equals("SPECTATOR")
                || p.hasPermission("macac.bypass") || plugin.tps() < plugin.settings().minTps;
    }

    /** baseExempt, or movement the server itself explains: flight, elytra, vehicles, knock-back. */
    static boolean moveExempt(SelvolixAntiCheat plugin, Player p, PlayerData d, long now) {
        return baseExempt(plugin, p, d, now) || p.isFlying() || p.getAllowFlight() || p.isGliding()
                || p.isInsideVehicle() || now < d.velocityUntil;
    }

    /** pos with the yaw and pitch of look, so a setback keeps the head where it is. */
    static Location keepLook(Location pos, Location look) {
        Location out = pos.clone();
        out.setYaw(look.getYaw());
        out.setPitch(look.getPitch());
        return out;
    }

    /**
     * True when a block at height y under any corner of the player's footprint (half-width r) passes
     * the test. A face the footprint only touches counts on no side.
     */
    private static boolean any(Location l, double r, double y, Predicate<Material> test) {
        World w = l.getWorld();
        int by = (int) Math.floor(y);
        double in = r - 1.0E-7;
        for (double dx : new double[] {-in, in}) {
            for (double dz : new double[] {-in, in}) {
                if (test.test(w.getType((int) Math.floor(l.getX() + dx), by, (int) Math.floor(l.getZ() + dz)))) return true;
            }
        }
        return false;
    }

    static boolean supported(Location l) {
        return any(l, 0.3, l.getY() - 0.05, Material::isSolid);
    }

    static String groundName(Location l) {
        return l.getWorld().getType(l.getBlockX(), (int) Math.floor(l.getY() - 0.05), l.getBlockZ()).name();
    }

    /** Nothing but air around the body and half a block under the feet. */
    static boolean clear(Location l) {
        Predicate<Material> notAir = m -> !m.isAir();
        return !any(l, 0.3, l.getY() - 0.5, notAir) && !any(l, 0.3, l.getY(), notAir)
                && !any(l, 0.3, l.getY() + 1, notAir);
    }

    /** Feet and head are both inside solid blocks. */
    static boolean occluded(Location l) {
        World w = l.getWorld();
        return w.getType(l.getBlockX(), (int) Math.floor(l.getY() + 0.5), l.getBlockZ()).isSolid()
                && w.getType(l.getBlockX(), (int) Math.floor(l.getY() + 1.5), l.getBlockZ()).isSolid();
    }

    /** Climbable, liquid, cobweb and bouncy blocks at or next to the player. */
    static boolean inSpecial(Location l) {
        Predicate<Material> special = m -> {
            String n = m.name();
            return n.contains("LADDER") || n.contains("VINE") || n.equals("SCAFFOLDING") || n.equals("WATER")
                    || n.equals("LAVA") || n.equals("COBWEB") || n.equals("BUBBLE_COLUMN") || n.equals("POWDER_SNOW")
                    || n.contains("SLIME") || n.contains("HONEY");
        };
        return any(l, 0.6, l.getY() - 0.5, special) || any(l, 0.6, l.getY(), special) || any(l, 0.6, l.getY() + 1, special);
    }

    static boolean liquidAt(Location l) {
        String n = l.getBlock().getType().name();
        return n.equals("WATER") || n.equals("LAVA");
    }

    /** Another entity close enough to stand on or be pushed by. */
    static boolean entityNear(Player p) {
        return !p.getNearbyEntities(1.5, 2.0, 1.5).isEmpty();
    }

    static boolean holdingSpear(Player p) {
        return p.getInventory().getItemInMainHand().getType().name().endsWith("_SPEAR");
    }

    /** The item in the raised hand slows walking while in use. */
    static boolean slowedItem(Player p) {
        Material m = p.getActiveItem().getType();
        return m.isEdible() || SLOWING.contains(m.name());
    }

    static int jumpBoost(Player p) {
        PotionEffect e = p.getPotionEffect(PotionEffectType.JUMP_BOOST);
        return e == null ? 0 : e.getAmplifier() + 1;
    }

    static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
