// Stand-in for Paper: a player profile - id, name and properties (one per name).
package com.destroystokyo.paper.profile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A class here, unlike Paper's interface, keeping only id, name and properties.
 */
public class PlayerProfile {

    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() { return name; }
    public void setProperty(ProfileProperty property) { properties.put(property.getName(), property); }

    @Override public boolean equals(Object o) { return o instanceof PlayerProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name) && p.properties.equals(properties); }
    @Override public int hashCode() { return Objects.hash(id, name, properties); }
}
