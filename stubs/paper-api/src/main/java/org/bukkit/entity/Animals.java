// Stand-in for Paper: an animal (cow, pig, chicken, sheep); the stand-in world only has adults.
package org.bukkit.entity;

import org.bukkit.Location;

public class Animals extends LivingEntity {

    public Animals(EntityType type, Location location) { super(type, location, 10); }

    public boolean isAdult() { return true; }
}
