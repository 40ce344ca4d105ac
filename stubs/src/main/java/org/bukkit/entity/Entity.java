/* Stand-in for the Paper server API: an entity in the world; in the stand-in every entity is a player. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class Entity {
    private final UUID uuid;
    /** Where the entity is; the stand-in server moves it. */
    public Location location;

    public Entity(UUID uuid, Location location) {
        this.uuid = uuid;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location.clone();
    }

    /** A player's hitbox is 0.6 wide and 1.8 high. */
    public double getWidth() {
        return 0.6;
    }

    public double getHeight() {
        return 1.8;
    }

    /** The other entities within x, y and z blocks of this one's position. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Location l = p.location;
            if (p != this && l.getWorld() == location.getWorld() && Math.abs(l.getX() - location.getX()) <= x
                    && Math.abs(l.getY() - location.getY()) <= y && Math.abs(l.getZ() - location.getZ()) <= z) {
                out.add(p);
            }
        }
        return out;
    }
}
