// Stand-in for Paper: a registrar event that comes at start-up and again on reloads.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R extends Registrar> extends RegistrarEvent<R> {

    Cause cause();

    /** Why the event came. */
    enum Cause { INITIAL, RELOAD }
}
