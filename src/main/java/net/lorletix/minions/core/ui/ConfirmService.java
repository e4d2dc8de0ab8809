package net.lorletix.minions.core.ui;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.Component;
import net.lorletix.minions.MinionsCore;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Small confirmation flow: a per-player token that must be answered through
 * the chat buttons within a timeout.
 */
public final class ConfirmService {

    private record Pending(UUID player, Runnable onConfirm, Runnable onCancel, long expiresAt) {
    }

    private final MinionsCore core;
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private Duration timeout = Duration.ofSeconds(30);

    public ConfirmService(MinionsCore core) {
        this.core = core;
    }

    public void timeout(Duration value) {
        if (value != null && !value.isZero() && !value.isNegative()) {
            this.timeout = value;
        }
    }

    /** Ask for confirmation: sends a prompt with a pair of clickable buttons, runs {@code onConfirm} on accept. */
    public void ask(Player player, String questionKey, Runnable onConfirm, Object... placeholders) {
        ask(player, questionKey, onConfirm, null, placeholders);
    }

    public void ask(Player player, String questionKey, Runnable onConfirm, Runnable onCancel, Object... placeholders) {
        purgeExpired();
        // One pending action per player keeps the UX predictable.
        pending.values().removeIf(entry -> entry.player().equals(player.getUniqueId()));

        String token = Long.toString(sequence.incrementAndGet(), 36)
                + Long.toString(System.nanoTime() % 1296, 36);
        pending.put(token, new Pending(player.getUniqueId(), onConfirm, onCancel,
                System.currentTimeMillis() + timeout.toMillis()));

        core.messages().send(player, questionKey, placeholders);
        player.sendMessage(buttons(player, token));
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.5F, 1.6F);
    }

    /** The confirm/cancel button row, each a clickable button that runs the {@code /smnconfirm} answer. */
    private Component buttons(Player viewer, String token) {
        return ChatButtons.pair(core, viewer, "/smnconfirm " + token,
                "/smnconfirm annulla-" + token);
    }

    /** Answers a pending confirmation; the action runs on the acting player's own scheduler. */
    public void answer(Player player, String rawToken) {
        purgeExpired();
        boolean cancelled = rawToken.startsWith("annulla-");
        String token = cancelled ? rawToken.substring("annulla-".length()) : rawToken;
        Pending entry = pending.get(token);
        // Only the owner's answer takes the entry; another player's leaves it pending.
        if (entry == null || !entry.player().equals(player.getUniqueId()) || !pending.remove(token, entry)) {
            core.messages().send(player, "confirm.expired");
            return;
        }
        if (cancelled) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.5F, 0.8F);
            core.messages().send(player, "confirm.cancelled");
            if (entry.onCancel() != null) {
                core.scheduler().entity(player, entry.onCancel());
            }
            return;
        }
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6F, 1.4F);
        core.scheduler().entity(player, entry.onConfirm());
    }

    public void clear(UUID player) {
        pending.values().removeIf(entry -> entry.player().equals(player));
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        pending.values().removeIf(entry -> entry.expiresAt() <= now);
    }

    public int pendingCount() {
        return pending.size();
    }
}
