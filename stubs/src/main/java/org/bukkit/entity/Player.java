/* Stand-in for the Paper server API: an online player; the stand-in console sets the public fields, as the client would. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends Entity implements CommandSender {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    public final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    public GameMode gameMode = GameMode.SURVIVAL;
    public boolean online = true;
    public boolean handRaised;
    /** What the client's last move packet said. */
    public boolean onGround = true;
    public int ping;

    /** The UUID is the offline-mode one, derived from the name. */
    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String node) {
        return Bukkit.getServer().allows(name, node);
    }

    public boolean isOnline() {
        return online;
    }

    public void kickPlayer(String message) {
        if (!online) return;
        Bukkit.getServer().print(name + " was kicked: " + message);
        Bukkit.getServer().quit(this);
    }

    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    public boolean teleport(Location to) {
        if (Bukkit.getServer().fire(new PlayerTeleportEvent(this, to)).isCancelled()) return false;
        location = to.clone();
        Bukkit.getServer().position(this);
        return true;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    /** The stand-in has no way to change it: the default walk speed. */
    public float getWalkSpeed() {
        return 0.2f;
    }

    public boolean isHandRaised() {
        return handRaised;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The item in use while the hand is raised: the main hand's, else the off hand's. */
    public ItemStack getActiveItem() {
        ItemStack main = inventory.getItemInMainHand();
        if (!handRaised) return new ItemStack(Material.AIR);
        return main.getType() != Material.AIR ? main : inventory.getItemInOffHand();
    }

    public int getPing() {
        return ping;
    }

    /** The stand-in has no flying, elytra or vehicles. */
    public boolean isFlying() {
        return false;
    }

    public boolean getAllowFlight() {
        return gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR;
    }

    public boolean isGliding() {
        return false;
    }

    public boolean isInsideVehicle() {
        return false;
    }
}
