// Stand-in for Paper: a property of a player profile, such as the "textures" skin payload.
package com.destroystokyo.paper.profile;

public record ProfileProperty(String name, String value) {

    public String getName() { return name; }
    public String getValue() { return value; }
}
