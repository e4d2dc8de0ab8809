package net.lorletix.minions.core.ui;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.lorletix.minions.MinionsCore;

import org.bukkit.command.CommandSender;

/**
 * Builds clickable chat button pairs. Each button carries a click event that
 * runs a command, so a single click answers the prompt.
 */
public final class ChatButtons {

    private ChatButtons() {
    }

    /**
     * One yes / no row whose buttons run {@code yesCommand} and
     * {@code noCommand}. Labels and hover text come from the messages file;
     * a {@code null} hover key falls back to the default confirm hover text.
     */
    public static Component pair(MinionsCore core, CommandSender viewer, String yesCommand, String noCommand,
                                 String yesHoverKey, String noHoverKey) {
        var yes = core.messages().render(viewer, "confirm.button-yes")
                .clickEvent(ClickEvent.runCommand(slashed(yesCommand)))
                .hoverEvent(HoverEvent.showText(core.messages().render(viewer,
                        yesHoverKey == null ? "confirm.hover-yes" : yesHoverKey)));
        var no = core.messages().render(viewer, "confirm.button-no")
                .clickEvent(ClickEvent.runCommand(slashed(noCommand)))
                .hoverEvent(HoverEvent.showText(core.messages().render(viewer,
                        noHoverKey == null ? "confirm.hover-no" : noHoverKey)));
        return Component.text("  ").append(yes).append(Component.text("   ")).append(no);
    }

    /** As {@link #pair(MinionsCore, CommandSender, String, String, String, String)} with default hover text. */
    public static Component pair(MinionsCore core, CommandSender viewer, String yesCommand, String noCommand) {
        return pair(core, viewer, yesCommand, noCommand, null, null);
    }

    private static String slashed(String command) {
        String value = command.trim();
        return value.startsWith("/") ? value : "/" + value;
    }
}
