// Stand-in for Paper: whoever sends commands - the console or a player.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {

    String getName();

    @Override
    void sendMessage(Component message);

    boolean hasPermission(String node);

    boolean isOp();
}
