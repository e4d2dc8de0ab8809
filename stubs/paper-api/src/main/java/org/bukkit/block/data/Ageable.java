// Stand-in for Paper: block data with an age, as crops have.
package org.bukkit.block.data;

public interface Ageable extends BlockData {

    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
