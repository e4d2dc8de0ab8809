// Stand-in for Paper: the command registrar; register returns the labels actually taken.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Set;

public interface Commands {

    /** Registers the label and aliases; a label another plug-in already holds is not taken. */
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand command);
}
