/* Stand-in for the Paper server API: a totem of undying is about to save an entity; cancelled when it holds none. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityResurrectEvent extends Event {
    private final Entity entity;

    public EntityResurrectEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
