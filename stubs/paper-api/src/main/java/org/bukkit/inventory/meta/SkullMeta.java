// Stand-in for Paper: the meta of a head, with the profile whose skin it shows.
package org.bukkit.inventory.meta;

import java.util.Objects;

import com.destroystokyo.paper.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {

    private PlayerProfile profile;

    public void setPlayerProfile(PlayerProfile value) { profile = value; }

    @Override public SkullMeta clone() { return (SkullMeta) super.clone(); }
    @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(((SkullMeta) o).profile, profile); }
    @Override public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(profile); }
}
