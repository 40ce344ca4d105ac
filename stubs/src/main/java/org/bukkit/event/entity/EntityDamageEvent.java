/* Stand-in for the Paper server API: an entity takes damage. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event {
    /**
     * Only ENTITY_ATTACK exists here, unlike Bukkit, whose DamageCause has many more causes.
     */
    public enum DamageCause { ENTITY_ATTACK }

    private final Entity entity;
    private final DamageCause cause;

    public EntityDamageEvent(Entity entity, DamageCause cause) {
        this.entity = entity;
        this.cause = cause;
    }

    public Entity getEntity() {
        return entity;
    }

    public DamageCause getCause() {
        return cause;
    }
}
