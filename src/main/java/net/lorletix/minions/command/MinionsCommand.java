/*
 * Handles the minion command: the first argument, lower-cased, picks a subcommand, and each
 * handler checks its own permission through CommandCtx before it reads further arguments.
 * Player-facing handlers open menus or print localized lines through ctx.msg with key/value
 * placeholder pairs, while admin handlers read counters and status from the services reached
 * through core. In give, the inventory change runs on the target's entity scheduler, so the
 * confirmation messages go out before the item is added. Tab completion offers give, stats, reload
 * and license only to senders holding the node that handler requires.
 */
package net.lorletix.minions.command;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.ShadowMinionsPlugin;
import net.lorletix.minions.core.command.CommandCtx;
import net.lorletix.minions.core.command.ShadowCommand;
import net.lorletix.minions.gui.JobsMenu;
import net.lorletix.minions.gui.MainMenu;
import net.lorletix.minions.gui.MineMenu;
import net.lorletix.minions.gui.MinionMenu;
import net.lorletix.minions.integration.SuiteBridge;
import net.lorletix.minions.license.LicenseKey;
import net.lorletix.minions.license.LicenseService;
import net.lorletix.minions.license.Limits;
import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionData;
import net.lorletix.minions.work.JobDefinition;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The player command: menu, info, and admin operations. */
public final class MinionsCommand extends ShadowCommand {

    public MinionsCommand(MinionsCore core) {
        super(core, "shadowminions");
        aliases("minion", "smn");
        description("Minion che lavorano anche quando non ci sei");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // A missing first argument becomes the empty string, which selects the menu case; any
        // unmatched word is echoed back in the unknown-subcommand message.
        String sub = ctx.lower(0, "");
        switch (sub) {
            case "" -> open(ctx);
            case "help", "?" -> help(ctx);
            case "list" -> list(ctx);
            case "jobs" -> jobs(ctx);
            case "info" -> info(ctx);
            case "give" -> give(ctx);
            case "stats" -> stats(ctx);
            case "reload" -> reload(ctx);
            case "license" -> license(ctx);
            default -> ctx.msg("command.unknown-subcommand", "sub", sub);
        }
    }

    private void open(CommandCtx ctx) {
        // Console senders and players without the GUI node get the help text instead of a menu.
        if (ctx.isPlayer() && ctx.permission("shadowminions.gui")) {
            new MainMenu(core, ctx.player()).open();
            return;
        }
        help(ctx);
    }

    private void help(CommandCtx ctx) {
        ctx.msg("command.help");
        // The admin help block is an extra message, shown only after the normal help.
        if (ctx.permission("shadowminions.admin")) ctx.msg("command.help-admin");
    }

    private void list(CommandCtx ctx) {
        Player player = ctx.player();
        ctx.require("shadowminions.gui");

        // Naming a player also requires the admin node and opens that player's minions with the
        // flag false; without a name the sender's own minions open with the flag true.
        if (ctx.has(1)) {
            ctx.require("shadowminions.admin");
            OfflinePlayer target = ctx.offlinePlayer(ctx.str(1));
            new MineMenu(core, player, target.getUniqueId(), false).open();
            return;
        }
        new MineMenu(core, player, player.getUniqueId(), true).open();
    }

    private void jobs(CommandCtx ctx) {
        ctx.require("shadowminions.gui");
        new JobsMenu(core, ctx.player()).open();
    }

    private void info(CommandCtx ctx) {
        Player player = ctx.player();
        MinionData data = looking(player);
        if (data == null) {
            ctx.msg("info.not-looking");
            return;
        }
        JobDefinition job = core.jobs().definition(data.type());
        if (job == null) {
            ctx.msg("place.unknown-job");
            return;
        }
        // The effective level, not the stored one, drives both the shown level and the radius,
        // while the max shown is the job's max level after the license cap.
        int level = core.minionService().effectiveLevel(data, job);

        ctx.msg("info.header", "job", core.minionService().jobName(job));
        ctx.msg("info.level",
                "level", String.valueOf(level),
                "max", String.valueOf(core.license().limits().effectiveLevelCap(job.maxLevel())),
                "xp", String.valueOf(data.xp()));
        ctx.msg("info.position", "position", data.position().describe(),
                "radius", String.valueOf(job.radiusAt(level)));
        ctx.msg("info.storage", "stored", String.valueOf(data.storage().total()),
                "capacity", String.valueOf(data.storage().capacity()));
        ctx.msg("info.chest", "chest",
                data.chest() == null ? core.messages().plainOf("menu.minion.chest-none")
                        : data.chest().describe());
        ctx.msg("info.state", "state",
                data.stopped() ? core.messages().plainOf(data.stopReason())
                        : core.messages().plainOf("state.working"),
                "produced", String.valueOf(data.produced()));

        // The chat summary is sent to anyone who runs the command, but the minion menu opens only
        // for the owner or an admin.
        if (core.minionService().isOwner(player, data) || player.hasPermission("shadowminions.admin")) {
            new MinionMenu(core, player, data).open();
        }
    }

    /**
     * Finds the minion the player is aiming at within 6 blocks: an entity that maps to a known
     * minion id wins, otherwise the exact target block is looked up by position, and null means
     * neither matched.
     */
    private MinionData looking(Player player) {
        Entity target = player.getTargetEntity(6);
        if (target != null) {
            UUID id = core.entities().idOf(target);
            if (id != null) {
                MinionData found = core.minions().byId(id);
                if (found != null) return found;
            }
        }
        Block block = player.getTargetBlockExact(6);
        return block == null ? null : core.minions().at(BlockPos.of(block));
    }

    private void give(CommandCtx ctx) {
        ctx.require("shadowminions.give");
        // Needs at least a player and a job argument; level and amount are optional.
        if (!ctx.has(2)) {
            ctx.msg("command.give-usage");
            return;
        }
        Player target = ctx.onlinePlayer(1);
        JobDefinition job = core.jobs().definition(ctx.lower(2, ""));
        if (job == null) {
            ctx.msg("command.unknown-job", "job", ctx.str(2));
            return;
        }
        // Level is clamped to 1..maxLevel and amount to 1..64, each defaulting to 1; with maxLevel
        // 10, level 15 becomes 10, 0 becomes 1, and amount 100 becomes 64.
        int level = Math.max(1, Math.min(job.maxLevel(), ctx.intOr(3, 1)));
        int amount = Math.max(1, Math.min(64, ctx.intOr(4, 1)));

        ItemStack item = core.items().create(job, level);
        item.setAmount(amount);

        // The inventory is touched only on the target's entity scheduler; addItem returns whatever
        // did not fit, and each leftover stack is dropped at the player's feet so nothing is lost
        // when the inventory is full.
        core.scheduler().entity(target, () -> {
            for (ItemStack rejected : target.getInventory().addItem(item).values()) {
                target.getWorld().dropItemNaturally(target.getLocation(), rejected);
            }
        });
        // Both messages are sent right away, before the scheduled task has run.
        ctx.msg("command.given", "amount", String.valueOf(amount),
                "job", core.minionService().jobName(job), "level", String.valueOf(level),
                "player", target.getName());
        core.messages().send(target, "command.received", "amount", String.valueOf(amount),
                "job", core.minionService().jobName(job), "level", String.valueOf(level));
    }

    private void stats(CommandCtx ctx) {
        ctx.require("shadowminions.admin");
        ctx.msg("stats.header");
        ctx.msg("stats.total", "total", String.valueOf(core.minions().size()),
                "jobs", String.valueOf(core.jobs().size()),
                "produced", String.valueOf(core.minions().totalProduced()));
        ctx.msg("stats.queue", "queued", String.valueOf(core.queue().queued()),
                "regions", String.valueOf(core.queue().bucketCount()),
                "served", String.valueOf(core.queue().servedTotal()),
                "skipped", String.valueOf(core.queue().skippedTotal()));
        ctx.msg("stats.storage", "storage", core.database().description(),
                "pending", String.valueOf(core.minions().pendingCount()));
        ctx.msg("stats.integrations",
                "economy", core.economy().status(),
                "regions", core.regions().status(),
                "voidchest", core.voidChests().status(),
                "islands", core.islands().status(),
                "optimizer", core.optimizer().status());
        ctx.msg("stats.load",
                "load", yesNo(core.optimizer().serverUnderLoad()),
                "folia", yesNo(core.scheduler().isFolia()));

        List<String> top = new ArrayList<>();
        // Sorts job types by minion count, highest first, keeps five and formats each as type x
        // count; counts {stone=7, wheat=3} give "stone x7, wheat x3", and no minions give "-".
        core.minions().countsByType().entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(5)
                .forEach(entry -> top.add(entry.getKey() + " x" + entry.getValue()));
        ctx.msg("stats.top", "top", top.isEmpty() ? "-" : String.join(", ", top));
        suiteLine(ctx);
    }

    private void suiteLine(CommandCtx ctx) {
        SuiteBridge suite = core.suite();
        // A missing or unavailable bridge still prints the suite line, with dashes in every field.
        if (suite == null || !suite.available()) {
            ctx.msg("stats.suite", "control", "-", "update", "-", "products", "-");
            return;
        }
        String installed = suite.versionOf("shadowminions");
        String latest = suite.latestOf("shadowminions");
        String update;
        // When an update exists the line reads installed -> latest, with "?" standing in for any
        // version the bridge cannot report; otherwise it shows the localized no word.
        if (suite.updateAvailable("shadowminions")) {
            update = (installed == null ? "?" : installed) + " -> "
                    + (latest == null ? "?" : latest);
        } else {
            update = core.messages().plainOf("common.no-word");
        }
        ctx.msg("stats.suite", "control", suite.status(), "update", update,
                "products", String.valueOf(suite.installedIds().size()));
    }

    private void reload(CommandCtx ctx) {
        ctx.require("shadowminions.reload");
        // Reload runs only when the owning plugin is ShadowMinionsPlugin; otherwise the sender
        // gets no reply at all.
        if (core.plugin() instanceof ShadowMinionsPlugin plugin) {
            plugin.reloadEverything();
            // The reported number is the size of the config problem list read after the reload has
            // finished.
            ctx.msg("command.reloaded",
                    "problems", String.valueOf(core.configs().problems().size()));
        }
    }

    private void license(CommandCtx ctx) {
        ctx.require("shadowminions.admin.license");
        String action = ctx.lower(1, "");
        // Any action other than claim, activate or refresh, including none, falls through to the
        // status report.
        switch (action) {
            case "claim" -> {
                if (!ctx.has(2)) {
                    ctx.msg("license.claim-usage");
                    return;
                }
                core.license().claim(ctx.sender(), ctx.str(2));
            }
            case "activate" -> {
                if (!ctx.has(2)) {
                    ctx.msg("license.activate-usage");
                    return;
                }
                LicenseKey.Result result = core.license().activate(ctx.rest(2));
                // A failed activation reports the result status's enum name as the reason.
                if (result.ok()) {
                    ctx.msg("license.activate-ok", "licence", result.license().describe());
                } else {
                    ctx.msg("license.activate-failed", "reason", result.status().name());
                }
            }
            case "refresh" -> {
                core.license().reload();
                ctx.msg("license.refreshed");
            }
            default -> licenseStatus(ctx);
        }
    }

    private void licenseStatus(CommandCtx ctx) {
        LicenseService service = core.license();
        Limits limits = service.limits();
        ctx.msg("license.header", "version", core.version());
        ctx.msg("license.tier", "tier", service.tier().name());
        ctx.msg("license.state", "state", service.state().name(),
                "reason", core.messages().plainOf(service.reasonKey()));
        // Details and the masked key are printed only while a license is loaded.
        if (service.license() != null) {
            ctx.msg("license.details", "licence", service.license().describe());
            ctx.msg("license.key", "key", service.maskedKey());
        }
        // The days-left line appears only in the GRACE state.
        if (service.state() == LicenseService.State.GRACE) {
            ctx.msg("license.grace", "days", String.valueOf(service.graceDaysLeft()));
        }
        ctx.msg("license.fingerprint", "fingerprint", service.fingerprint());
        // Each limit is formatted through Limits.describe, and the feature flags through the
        // localized yes/no words.
        ctx.msg("license.limits",
                "minions", Limits.describe(limits.maxMinionsPerPlayer()),
                "level", Limits.describe(limits.maxLevel()),
                "hours", Limits.describe(limits.offlineHoursCap()),
                "sell", yesNo(limits.autoSell()),
                "fuel", yesNo(limits.fuel()),
                "mysql", yesNo(limits.mysql()));
    }

    /**
     * Turns a flag into the localized yes or no word, so these lines follow the message files
     * rather than printing true/false.
     */
    private String yesNo(boolean value) {
        return core.messages().plainOf(value ? "common.yes-word" : "common.no-word");
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Help, list, jobs and info are always offered at the first position; the other
        // subcommands are added only for senders holding the node their handler requires.
        if (index == 0) {
            List<String> subs = new ArrayList<>(List.of("help", "list", "jobs", "info"));
            if (ctx.permission("shadowminions.give")) subs.add("give");
            if (ctx.permission("shadowminions.admin")) subs.add("stats");
            if (ctx.permission("shadowminions.reload")) subs.add("reload");
            if (ctx.permission("shadowminions.admin.license")) subs.add("license");
            return subs;
        }
        String sub = ctx.lower(0, "");
        // Player names are suggested for give and list, and the three license actions for license.
        if (index == 1) {
            return switch (sub) {
                case "give", "list" -> onlineNames();
                case "license" -> List.of("claim", "activate", "refresh");
                default -> List.of();
            };
        }
        // The job id is the third token of give; level, amount and every other position get no
        // suggestions.
        if (index == 2 && sub.equals("give")) {
            return new ArrayList<>(core.jobs().ids());
        }
        return List.of();
    }

    /**
     * Collects the names of all players online at the moment of completion.
     */
    private List<String> onlineNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        return names;
    }
}
