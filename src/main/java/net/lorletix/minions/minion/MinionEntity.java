package net.lorletix.minions.minion;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.integration.OptimizerBridge;
import net.lorletix.minions.work.JobDefinition;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.EulerAngle;

/**
 * Gestisce l'essere del minion: un ArmorStand decorativo con testa custom,
 * nameplate e braccio animato. Lo stand e' collegato al minion tramite un id
 * persistente (UUID).
 */
public final class MinionEntity {

    private final MinionsCore core;
    /**
     * The key lives in the plugin's namespace under "minion_id"; spawn writes it and idOf reads
     * it, so both must use this same key.
     */
    private final NamespacedKey keyId;

    public MinionEntity(MinionsCore core, Plugin plugin) {
        this.core = core;
        this.keyId = new NamespacedKey(plugin, "minion_id");
    }

    // --------------------------------------------------------- SPAWN

    /** Spawna (o ri-spawna) l'entita' del minion. Null se posizione o mondo mancano. */
    public ArmorStand spawn(MinionData data, JobDefinition job) {
        Location loc = data.position().location();
        if (loc == null || loc.getWorld() == null) return null;

        // Any existing stand is removed first, so a respawn never leaves two stands carrying the
        // same id. Otherwise find would return only one of them, and the other could never be
        // despawned.
        despawn(data);

        // Leggermente sotto la posizione del blocco.
        Location spawnAt = loc.clone().add(0.0, -0.2, 0.0);
        // The consumer runs before the stand is added to the world, so it never appears without
        // its pose, tag, id or equipment.
        ArmorStand stand = loc.getWorld().spawn(spawnAt, ArmorStand.class, s -> dress(s, data, job));
        core.optimizer().keep(stand);
        return stand;
    }

    private void dress(ArmorStand stand, MinionData data, JobDefinition job) {
        stand.setSmall(true);
        stand.setArms(true);
        stand.setBasePlate(false);
        stand.setGravity(false);
        stand.setInvulnerable(true);
        stand.setCanPickupItems(false);
        stand.setSilent(true);
        // Because the stand is not saved with the chunk, it is gone after an unload and has to be
        // spawned again from MinionData.
        stand.setPersistent(false);   // non viene salvato col chunk
        stand.setRemoveWhenFarAway(false);
        // find only considers stands with this tag. Without it, a stand can no longer be found,
        // and despawn cannot remove it.
        stand.addScoreboardTag(OptimizerBridge.ENTITY_TAG);

        // Collega lo stand al minion tramite id persistente.
        stand.getPersistentDataContainer().set(keyId, PersistentDataType.STRING, data.id().toString());

        // Pose: braccia leggermente alzate.
        stand.setRightArmPose(new EulerAngle(Math.toRadians(-25), 0, 0));
        // -25 degrees is the resting pose. swing returns the right arm to this same angle, so the
        // two values must match.
        stand.setLeftArmPose(new EulerAngle(Math.toRadians(-25), 0, 0));

        EntityEquipment eq = stand.getEquipment();
        if (eq != null) {
            ItemStack head = head(job);
            if (head != null) eq.setHelmet(head);
        }

        nameplate(stand, data, job);

        // Aspetto custom del tipo, se la licenza lo consente.
        if (!job.model().isBlank() && core.license().limits().customAppearance()) {
            core.customizer().dress(job.model(), stand);
        }
    }

    /** Testa custom del tipo, con fallback all'icona se la texture manca. */
    private ItemStack head(JobDefinition job) {
        // The order is the skull texture, then the job icon, then nothing. A null or AIR icon
        // leaves the stand without a helmet.
        ItemStack skull = Heads.skull(job.headTexture());
        if (skull != null) return skull;
        Material icon = job.icon();
        return (icon != null && icon != Material.AIR) ? new ItemStack(icon) : null;
    }

    // --------------------------------------------------------- NAME PLATE

    /** Aggiorna la nameplate (job, livello, fermo/in lavoro). */
    public void nameplate(MinionData data, JobDefinition job) {
        ArmorStand stand = find(data);
        if (stand != null) nameplate(stand, data, job);
    }

    private void nameplate(ArmorStand stand, MinionData data, JobDefinition job) {
        // The name is cleared as well as hidden, so turning the setting off leaves no stale text
        // on the stand.
        if (!core.settings().showNameplate()) {
            stand.setCustomNameVisible(false);
            stand.customName(null);
            return;
        }
        String key = data.stopped() ? "nameplate.stopped" : "nameplate.working";
        // "reason" is empty while working. "fill" is a rounded percentage; for example, a
        // fillRatio of 0.375 gives "38".
        Component name = core.messages().render(null, key,
                "job", core.messages().plain(core.messages().parse(job.displayName())),
                "level", String.valueOf(data.level()),
                "reason", data.stopped() ? core.messages().plainOf(data.stopReason()) : "",
                "fill", String.valueOf((int) Math.round(data.storage().fillRatio() * 100)));

        stand.customName(name);
        stand.setCustomNameVisible(true);
    }

    // --------------------------------------------------------- ANIMAZIONE

    /** Breve "colpo di braccio" del minion dopo un'azione. */
    public void swing(MinionData data) {
        ArmorStand stand = find(data);
        if (stand == null) return;
        // The arm jumps to -70 degrees and returns to -25 after 4 ticks. The stand may be removed
        // in that gap, hence the isValid check.
        stand.setRightArmPose(new EulerAngle(Math.toRadians(-70), 0, 0));
        core.scheduler().entityLater(stand, () -> {
            if (stand.isValid()) {
                stand.setRightArmPose(new EulerAngle(Math.toRadians(-25), 0, 0));
            }
        }, 4L);
    }

    // --------------------------------------------------------- RICERCA

    /**
     * Trova l'ArmorStand del minion attorno al suo blocco. Null se il mondo o
     * la posizione mancano o se il chunk e' scaricato.
     */
    public ArmorStand find(MinionData data) {
        World world = data.position().bukkitWorld();
        if (world == null) return null;
        Location loc = data.position().location();
        // Nothing is searched in an unloaded chunk, so find returns null there and despawn does
        // nothing.
        if (loc == null || !data.position().loaded()) return null;

        // Cerca attorno al blocco con un raggio stretto.
        BoundingBox box = BoundingBox.of(loc, 1.5, 2.0, 1.5);
        for (Entity e : world.getNearbyEntities(box,
                entity -> isStand(entity))) {
            // The id is matched, not just the tag, because other minions' stands can sit inside
            // the same box.
            if (e instanceof ArmorStand stand && data.id().equals(idOf(stand))) {
                return stand;
            }
        }
        return null;
    }

    /** L'id del minion portato da uno stand (o null se non e' un nostro stand). */
    public UUID idOf(Entity entity) {
        // Anything that is not an armor stand, lacks the key or holds a malformed UUID gives null
        // rather than an exception.
        if (entity == null || entity.getType() != EntityType.ARMOR_STAND) return null;
        String raw = entity.getPersistentDataContainer().get(keyId, PersistentDataType.STRING);
        if (raw == null) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    private static boolean isStand(Entity entity) {
        return entity.getType() == EntityType.ARMOR_STAND
                && entity.getScoreboardTags().contains(OptimizerBridge.ENTITY_TAG);
    }

    // --------------------------------------------------------- RIMOZIONE

    /** Rimuove l'ArmorStand del minion, se presente. */
    public void despawn(MinionData data) {
        ArmorStand stand = find(data);
        if (stand != null) stand.remove();
    }

    // --------------------------------------------------------- RADIUS

    /** Mostra per qualche secondo i particelle del raggio di lavoro al player. */
    public void showRadius(Player player, MinionData data, int radius) {
        if (player == null || !core.settings().showRadius()) return;
        Location loc = data.position().location();
        if (loc == null) return;

        // There is always at least one draw: one now, then seconds-1 repeats, 20 ticks apart. For
        // example, 3 seconds draws at ticks 0, 20 and 40.
        int seconds = Math.max(1, core.settings().radiusParticleSeconds());
        // Disegno immediato + ripetizioni nei secondi successivi.
        drawRadius(player, loc, radius);
        for (int i = 1; i < seconds; i++) {
            // loc is captured once, so the repeats always draw around the same point.
            core.scheduler().entityLater(player, () -> drawRadius(player, loc, radius), 20L * i);
        }
    }

    private void drawRadius(Player player, Location center, int radius) {
        // The player may log out before a scheduled repeat runs.
        if (!player.isOnline()) return;
        double y = center.getY() + 0.1;
        // This draws the outline of a square with sides of 2*radius+1 positions. For example,
        // radius 2 gives offsets -2..2 and 20 sparks per draw, with the corners drawn twice.
        for (int offset = -radius; offset <= radius; offset++) {
            spark(player, center.getX() + offset + 0.5, y, center.getZ() - radius + 0.5);
            spark(player, center.getX() + offset + 0.5, y, center.getZ() + radius + 0.5);
            spark(player, center.getX() - radius + 0.5, y, center.getZ() + offset + 0.5);
            spark(player, center.getX() + radius + 0.5, y, center.getZ() + offset + 0.5);
        }
    }

    private void spark(Player player, double x, double y, double z) {
        player.spawnParticle(Particle.HAPPY_VILLAGER, x, y, z, 1, 0, 0, 0, 0);
    }
}
