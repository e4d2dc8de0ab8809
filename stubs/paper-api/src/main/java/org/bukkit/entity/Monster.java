// Stand-in for Paper: a hostile mob (zombie, skeleton, spider, creeper).
package org.bukkit.entity;

import org.bukkit.Location;

public class Monster extends LivingEntity {

    public Monster(EntityType type, Location location) { super(type, location, 20); }
}
