// Stand-in for Paper: the entity types the stand-in world can hold.
package org.bukkit.entity;

import org.bukkit.Location;

public enum EntityType {
    ARMOR_STAND(ArmorStand.class), ITEM(Item.class), PLAYER(Player.class), SHEEP(Sheep.class), COW(Animals.class),
    PIG(Animals.class), CHICKEN(Animals.class), ZOMBIE(Monster.class), SKELETON(Monster.class), SPIDER(Monster.class),
    CREEPER(Monster.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) { this.entityClass = entityClass; }

    /** Stand-in: the first type whose class is exactly the one given, or null. */
    public static EntityType of(Class<? extends Entity> type) {
        for (EntityType each : values()) if (each.entityClass == type) return each;
        return null;
    }

    /** Stand-in: a new entity of this type (not yet in the world), or null for items and players. */
    public Entity create(Location location) {
        if (entityClass == ArmorStand.class) return new ArmorStand(location);
        if (entityClass == Sheep.class) return new Sheep(location);
        if (entityClass == Animals.class) return new Animals(this, location);
        if (entityClass == Monster.class) return new Monster(this, location);
        return null;
    }
}
