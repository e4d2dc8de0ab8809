package net.lorletix.minions.core.command;

import java.util.Arrays;
import java.util.Locale;

import net.lorletix.minions.MinionsCore;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * One run of a command: who sent it and with which arguments. {@link #player()},
 * {@link #require(String)} and {@link #onlinePlayer(int)} tell the sender why they
 * fail and end the command there.
 */
public final class CommandCtx {

    /** Ends the running command; the sender has already been told why. */
    static final class Stop extends RuntimeException {
        Stop() {
            super(null, null, false, false);
        }
    }

    private final MinionsCore core;
    private final CommandSender sender;
    private final String[] args;

    CommandCtx(MinionsCore core, CommandSender sender, String[] args) {
        this.core = core;
        this.sender = sender;
        this.args = args;
    }

    public CommandSender sender() {
        return sender;
    }

    public boolean isPlayer() {
        return sender instanceof Player;
    }

    /** The sending player; from the console the command ends with {@code command.players-only}. */
    public Player player() {
        if (sender instanceof Player player) return player;
        msg("command.players-only");
        throw new Stop();
    }

    public boolean permission(String node) {
        return sender.hasPermission(node);
    }

    /** Without the permission the command ends with {@code command.no-permission}. */
    public void require(String node) {
        if (permission(node)) return;
        msg("command.no-permission", "perm", node);
        throw new Stop();
    }

    public boolean has(int index) {
        return index >= 0 && index < args.length;
    }

    public String str(int index) {
        return has(index) ? args[index] : null;
    }

    public String lower(int index, String def) {
        return has(index) ? args[index].toLowerCase(Locale.ROOT) : def;
    }

    public int intOr(int index, int def) {
        try {
            return has(index) ? Integer.parseInt(args[index]) : def;
        } catch (NumberFormatException notANumber) {
            return def;
        }
    }

    /** The arguments from {@code index} on, joined by spaces. */
    public String rest(int index) {
        return has(index) ? String.join(" ", Arrays.copyOfRange(args, index, args.length)) : "";
    }

    public void msg(String key, Object... placeholders) {
        core.messages().send(sender, key, placeholders);
    }

    public OfflinePlayer offlinePlayer(String name) {
        return Bukkit.getOfflinePlayer(name);
    }

    /** The online player named at {@code index}; nobody online ends the command with {@code command.player-not-found}. */
    public Player onlinePlayer(int index) {
        String name = str(index);
        Player player = name == null ? null : Bukkit.getPlayerExact(name);
        if (player != null) return player;
        msg("command.player-not-found", "player", name == null ? "" : name);
        throw new Stop();
    }
}
