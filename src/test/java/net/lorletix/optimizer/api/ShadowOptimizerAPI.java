// Test fake: the API type the optimizer bridge loads by name, implemented by the tests' provider.
package net.lorletix.optimizer.api;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface ShadowOptimizerAPI {
    int minionBudget(Location where, int cap);

    boolean underLoad();

    void keepAlive(Entity entity);
}
