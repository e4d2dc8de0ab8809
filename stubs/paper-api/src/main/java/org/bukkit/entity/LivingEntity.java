// Stand-in for Paper: an entity with health and equipment.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;

public class LivingEntity extends Entity {

    private final EntityEquipment equipment = new EntityEquipment();
    private double health;
    private boolean canPickupItems;
    private boolean removeWhenFarAway = true;

    public LivingEntity(EntityType type, Location location, double health) {
        super(type, location);
        this.health = health;
    }

    protected LivingEntity(EntityType type, Location location, UUID id) {
        super(type, location, id);
        this.health = 20;
    }

    public EntityEquipment getEquipment() { return equipment; }
    public double getHealth() { return health; }
    /**
     * Only stored here: nothing reads canPickupItems or removeWhenFarAway, whereas in Paper they
     * decide whether the mob picks up items and despawns far from players.
     */
    public void setCanPickupItems(boolean value) { canPickupItems = value; }
    public void setRemoveWhenFarAway(boolean value) { removeWhenFarAway = value; }

    /** Stand-in: fires EntityDamageEvent and, unless it is cancelled, takes the damage (none when invulnerable); false when cancelled. */
    public boolean damage(double amount) {
        EntityDamageEvent event = new EntityDamageEvent(this, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        if (isInvulnerable()) return true;
        health = Math.max(0, health - event.getDamage());
        if (health <= 0 && !(this instanceof Player)) remove();
        return true;
    }

    @Override public boolean isDead() { return super.isDead() || health <= 0; }
}
