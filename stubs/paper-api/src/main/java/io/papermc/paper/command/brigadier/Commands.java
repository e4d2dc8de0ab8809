// Stand-in for Paper: the command registrar; register returns the labels actually taken.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

public interface Commands extends Registrar {

    /** Registers the label and aliases; a label another plug-in already holds is not taken. */
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand command);

    default Set<String> register(String label, BasicCommand command) { return register(label, null, List.of(), command); }

    default Set<String> register(String label, String description, BasicCommand command) { return register(label, description, List.of(), command); }

    default Set<String> register(String label, Collection<String> aliases, BasicCommand command) { return register(label, null, aliases, command); }
}
