// Stand-in for Paper: a lifecycle event that hands out a registrar, at start-up and again on reloads.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R> {

    R registrar();
}
