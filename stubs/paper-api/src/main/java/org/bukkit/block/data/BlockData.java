// Stand-in for Paper: the data of a block.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {

    Material getMaterial();

    BlockData clone();
}
