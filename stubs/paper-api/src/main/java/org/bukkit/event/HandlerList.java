// Stand-in for Paper: the handler list each event class declares; the stand-in's event bus keeps the handlers itself.
package org.bukkit.event;

public class HandlerList {
}
