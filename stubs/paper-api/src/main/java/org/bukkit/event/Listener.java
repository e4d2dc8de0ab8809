// Stand-in for Paper: a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
