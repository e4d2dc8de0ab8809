// Stand-in for Paper: the one world - blocks in a map (air unless set), chunks loaded unless unloaded, entities.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import standin.ContainerState;

public class World {

    private final String name;
    private final UUID uid;
    private final Map<Long, BlockData> blocks = new ConcurrentHashMap<>();
    private final Map<Long, ContainerState> containers = new ConcurrentHashMap<>();
    private final Set<Long> unloaded = ConcurrentHashMap.newKeySet();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }

    // ------------------------------------------------------------------ blocks

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** Stand-in: the block data stored at a position (air when nothing is set). */
    public BlockData dataAt(int x, int y, int z) {
        BlockData data = blocks.get(key(x, y, z));
        return data == null ? Material.AIR.createBlockData() : data.clone();
    }

    /** Stand-in: stores block data; a container block gets a fresh, empty inventory when its type changes. */
    public void setData(int x, int y, int z, BlockData data) {
        long key = key(x, y, z);
        Material before = dataAt(x, y, z).getMaterial();
        if (data.getMaterial().isAir()) blocks.remove(key);
        else blocks.put(key, data.clone());
        if (before != data.getMaterial()) {
            containers.remove(key);
            if (ContainerState.sizeFor(data.getMaterial()) > 0) containers.put(key, new ContainerState(getBlockAt(x, y, z)));
        }
    }

    /** Stand-in: the live container at a position, or null. */
    public ContainerState containerAt(int x, int y, int z) { return containers.get(key(x, y, z)); }

    // ------------------------------------------------------------------ chunks

    private static long chunkKey(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    public boolean isChunkLoaded(int x, int z) { return !unloaded.contains(chunkKey(x, z)); }

    /** Stand-in: loads the chunk; a chunk that was unloaded fires ChunkLoadEvent. */
    public boolean loadChunk(int x, int z) {
        if (!unloaded.remove(chunkKey(x, z))) return false;
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(new Chunk(this, x, z), false));
        return true;
    }

    /** Stand-in: unloads the chunk, removing its entities that are not persistent. */
    public boolean unloadChunk(int x, int z) {
        if (!unloaded.add(chunkKey(x, z))) return false;
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (at.getBlockX() >> 4 == x && at.getBlockZ() >> 4 == z && !(entity instanceof Player) && !entity.isPersistent()) entity.remove();
        }
        return true;
    }

    // ------------------------------------------------------------------ entities

    /** Stand-in: adds an entity to the world. */
    public void add(Entity entity) { entities.add(entity); }

    /** Stand-in: takes an entity out of the world. */
    public void forget(Entity entity) { entities.remove(entity); }

    /** Stand-in: every entity, in loaded chunks or not. */
    public List<Entity> allEntities() { return List.copyOf(entities); }

    /** Stand-in: true when the entity is in a loaded chunk (players always are). */
    public boolean isLoaded(Entity entity) {
        Location at = entity.getLocation();
        return entity instanceof Player || isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4);
    }

    /** Entities in loaded chunks whose position lies in the box and that pass the filter. */
    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (isLoaded(entity) && box.contains(at.getX(), at.getY(), at.getZ()) && (filter == null || filter.test(entity))) result.add(entity);
        }
        return result;
    }

    /** Makes the entity, lets the function set it up, then adds it to the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        EntityType kind = EntityType.of(type);
        if (kind == null) throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        T entity = type.cast(kind.create(location.clone()));
        if (function != null) function.accept(entity);
        add(entity);
        return entity;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = type.create(location.clone());
        if (entity == null) throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        add(entity);
        return entity;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        Item drop = new Item(location.clone(), item.clone());
        add(drop);
        return drop;
    }

    public void spawnParticle(Particle particle, Location at, int count, double ox, double oy, double oz, double extra) {
        spawnParticle(particle, at.getX(), at.getY(), at.getZ(), count, ox, oy, oz, extra);
    }

    /** Every player of the world within 32 blocks is shown the particles. */
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double ox, double oy, double oz, double extra) {
        Location at = new Location(this, x, y, z);
        for (Entity entity : entities) {
            if (entity instanceof Player player && player.getLocation().distance(at) <= 32) player.spawnParticle(particle, x, y, z, count, ox, oy, oz, extra);
        }
    }

    @Override
    public String toString() { return "World{name=" + name + "}"; }
}
