// Stand-in for Paper: block data of the stand-in world; crops carry an age.
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;

public class Data implements BlockData {

    private final Material material;

    protected Data(Material material) { this.material = material; }

    /** Fresh data for the material: an age of 0 when the block grows. */
    public static BlockData of(Material material) {
        return switch (material) {
            case WHEAT, CARROTS, POTATOES -> new Aged(material, 7);
            case BEETROOTS -> new Aged(material, 3);
            case SUGAR_CANE -> new Aged(material, 15);
            // Other growing blocks, such as NETHER_WART or MELON_STEM, get plain data with no age
            // here; in Bukkit their data is Ageable.
            default -> new Data(material);
        };
    }

    @Override public Material getMaterial() { return material; }
    @Override public Data clone() { return new Data(material); }
    @Override public String toString() { return material.name(); }

    /** Block data with an age. */
    public static final class Aged extends Data implements Ageable {

        private final int max;
        private int age;

        Aged(Material material, int max) {
            super(material);
            this.max = max;
        }

        @Override public int getAge() { return age; }
        @Override public int getMaximumAge() { return max; }

        @Override
        public void setAge(int value) {
            if (value < 0 || value > max) throw new IllegalArgumentException("age " + value + " is not in 0.." + max);
            age = value;
        }

        @Override
        public Aged clone() {
            Aged copy = new Aged(getMaterial(), max);
            copy.age = age;
            return copy;
        }

        @Override public String toString() { return super.toString() + "[age=" + age + "]"; }
    }
}
