// Stand-in for Paper: an item's meta - name, lore, hidden tooltip parts, glint and persistent data.
package org.bukkit.inventory.meta;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * ItemMeta is an interface in Paper that you get from an item; this stub is a plain class that can
 * be built with new and starts with no name, lore, flags or glint override.
 */
public class ItemMeta implements Cloneable {

    private Component displayName;
    private List<Component> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Boolean glint;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public List<Component> lore() { return lore; }
    public void lore(List<? extends Component> lines) { lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines); }
    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    public void setEnchantmentGlintOverride(Boolean value) { glint = value; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.flags = EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.flags.equals(flags) && Objects.equals(m.glint, glint) && m.data.equals(data);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, flags, glint, data); }
}
