// Stand-in for Paper: a sheep, which can be sheared.
package org.bukkit.entity;

import org.bukkit.Location;

public class Sheep extends Animals {

    private boolean sheared;

    public Sheep(Location location) { super(EntityType.SHEEP, location); }

    public boolean isSheared() { return sheared; }
    public void setSheared(boolean value) { sheared = value; }
}
