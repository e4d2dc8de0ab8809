// Test fake: the API type the objective bridge loads by name, implemented by the tests' provider.
package net.lorletix.quests.api;

import org.bukkit.entity.Player;

public interface ShadowQuestsAPI {
    void fireNamed(Player player, String type, long amount, String name);
}
