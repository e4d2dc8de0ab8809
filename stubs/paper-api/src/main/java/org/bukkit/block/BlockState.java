// Stand-in for Paper: the state of a block.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {

    Block getBlock();

    Material getType();
}
