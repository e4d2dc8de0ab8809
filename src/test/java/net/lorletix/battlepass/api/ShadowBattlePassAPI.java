// Test fake: the API type the objective bridge loads by name, implemented by the tests' provider.
package net.lorletix.battlepass.api;

import org.bukkit.entity.Player;

public interface ShadowBattlePassAPI {
    void fireCustom(Player player, String key, long amount);
}
