// Stand-in for Paper: an entity of the stand-in world, with scoreboard tags, a custom name and persistent data.
package org.bukkit.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Holds an entity's identity, location, tags, name flags and persistent data in plain fields. The
 * location is copied on read and on teleport. Removal marks the entity and takes it out of its
 * world's list. Ids come from one shared counter, and equality and hashing use the id only.
 */
public class Entity {

    private static final AtomicInteger IDS = new AtomicInteger();

    private final int id = IDS.incrementAndGet();
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private final Set<String> tags = new LinkedHashSet<>();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final EntityScheduler scheduler = new EntityScheduler(this);
    private Component customName;
    private boolean customNameVisible;
    private boolean persistent = true;
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean silent;
    private volatile boolean removed;

    public Entity(EntityType type, Location location) { this(type, location, UUID.randomUUID()); }

    protected Entity(EntityType type, Location location, UUID uuid) {
        this.type = type;
        this.location = location;
        this.uuid = uuid;
    }

    /** Stand-in: entity ids count from 1 again (a new server does this). */
    public static void resetIds() { IDS.set(0); }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public EntityScheduler getScheduler() { return scheduler; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean value) { persistent = value; }
    public void setGravity(boolean value) { gravity = value; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean value) { invulnerable = value; }
    public void setSilent(boolean value) { silent = value; }

    /** Moves the entity; done at once, so the future is already complete. */
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        if (!removed) location = to.clone();
        return CompletableFuture.completedFuture(!removed);
    }

    /** Removes the entity from its world. */
    public void remove() {
        removed = true;
        getWorld().forget(this);
    }

    /** Stand-in: true once the entity has been removed from its world. */
    public boolean isRemoved() { return removed; }

    public boolean isDead() { return removed; }

    public boolean isValid() { return !isDead() && getWorld().isLoaded(this); }

    @Override public boolean equals(Object o) { return o instanceof Entity e && e.id == id; }
    @Override public int hashCode() { return id; }
    @Override public String toString() { return getClass().getSimpleName() + "{id=" + id + ",type=" + type + "}"; }
}
