package net.lorletix.minions.core.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import net.lorletix.minions.MinionsCore;

/**
 * Base of the plug-in's commands, registered with Paper as a {@link BasicCommand}
 * under {@link #name()}, {@link #descriptionText()} and {@link #aliases()}.
 */
public abstract class ShadowCommand implements BasicCommand {

    protected final MinionsCore core;
    private final String name;
    private List<String> aliases = List.of();
    private String description = "";
    private boolean playerOnly;

    protected ShadowCommand(MinionsCore core, String name) {
        this.core = core;
        this.name = name;
    }

    protected void aliases(String... aliases) {
        this.aliases = List.of(aliases);
    }

    protected void description(String text) {
        this.description = text;
    }

    /** The console gets {@code command.players-only} instead of a run. */
    protected void playerOnly() {
        this.playerOnly = true;
    }

    public String name() {
        return name;
    }

    public String descriptionText() {
        return description;
    }

    public List<String> aliases() {
        return aliases;
    }

    protected abstract void run(CommandCtx ctx);

    /** Suggestions for the argument at {@code index}; the base keeps those starting with {@code partial}. */
    protected abstract List<String> complete(CommandCtx ctx, int index, String partial);

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandCtx ctx = new CommandCtx(core, source.getSender(), args);
        try {
            if (playerOnly) ctx.player();
            run(ctx);
        } catch (CommandCtx.Stop stop) {
            // The sender has been told why the command ended.
        }
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        // The argument being typed is the last one; it is empty right after a space.
        int index = Math.max(0, args.length - 1);
        String partial = args.length == 0 ? "" : args[index];
        String typed = partial.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String entry : complete(new CommandCtx(core, source.getSender(), args), index, partial)) {
            if (entry.toLowerCase(Locale.ROOT).startsWith(typed)) matches.add(entry);
        }
        return matches;
    }
}
