// Stand-in for Paper: a container block of the stand-in world, live over its inventory.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;

public final class ContainerState implements Container {

    private final Block block;
    private final Inventory inventory;

    public ContainerState(Block block) {
        this.block = block;
        this.inventory = new Inventory(this, sizeFor(block.getType()), Component.text(block.getType().name()));
    }

    /** How many slots a container block has; 0 when the block holds nothing. */
    public static int sizeFor(Material material) {
        return switch (material) {
            case CHEST, BARREL -> 27;
            case HOPPER -> 5;
            case FURNACE -> 3;
            default -> 0;
        };
    }

    @Override public Block getBlock() { return block; }
    @Override public Material getType() { return block.getType(); }
    @Override public Inventory getInventory() { return inventory; }
}
