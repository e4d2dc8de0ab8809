// Stand-in for Paper: a player who is not online, known by id or by name.
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class Offline implements OfflinePlayer {

    private final Server server;
    private final UUID id;
    private final String name;

    public Offline(Server server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return getPlayer() != null; }
    @Override public Player getPlayer() { return server.getPlayer(id); }
    @Override public boolean hasPlayedBefore() { return false; }
    @Override public boolean isOp() { return false; }

    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && p.getUniqueId().equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
}
