package net.lorletix.minions.minion;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Posizione di un blocco: l'UUID del mondo e le coordinate intere.
 *
 * <p>Chiave di tutti gli indici del manager; nel database la posizione
 * occupa le sue colonne, un forziere collegato la forma di {@link #encode()}.
 *
 * @param world l'UUID del mondo
 * @param x     la x del blocco
 * @param y     la y del blocco
 * @param z     la z del blocco
 */
public record BlockPos(UUID world, int x, int y, int z) {

    /** Lato di una regione logica, in chunk, come le sezioni di Folia: 16 x 16 chunk. */
    private static final int REGION_SHIFT = 4;

    /** La posizione del blocco che contiene {@code location}, che deve avere un mondo. */
    public static BlockPos of(Location location) {
        return new BlockPos(location.getWorld().getUID(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public static BlockPos of(Block block) {
        return new BlockPos(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    }

    /** @return il mondo caricato, oppure null */
    public World bukkitWorld() {
        return Bukkit.getWorld(world);
    }

    /** @return l'angolo del blocco, oppure null se il mondo non e' caricato */
    public Location location() {
        World w = bukkitWorld();
        return w == null ? null : new Location(w, x, y, z);
    }

    /** @return il blocco, oppure null se il mondo non e' caricato */
    public Block block() {
        World w = bukkitWorld();
        return w == null ? null : w.getBlockAt(x, y, z);
    }

    /** @return true se il mondo e il chunk del blocco sono caricati */
    public boolean loaded() {
        World w = bukkitWorld();
        return w != null && w.isChunkLoaded(x >> 4, z >> 4);
    }

    /** Forma breve per i messaggi, per esempio {@code world 10, 64, -3}. */
    public String describe() {
        World w = bukkitWorld();
        return (w == null ? world.toString() : w.getName()) + " " + x + ", " + y + ", " + z;
    }

    /** Il testo salvato nel database: {@code mondo,x,y,z}. */
    public String encode() {
        return world + "," + x + "," + y + "," + z;
    }

    /** L'inverso di {@link #encode()}; null per testo nullo, vuoto o malformato. */
    public static BlockPos decode(String text) {
        if (text == null || text.isBlank()) return null;
        String[] parts = text.trim().split(",");
        if (parts.length != 4) return null;
        try {
            return new BlockPos(UUID.fromString(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
        } catch (IllegalArgumentException malformed) {
            // NumberFormatException is an IllegalArgumentException too.
            return null;
        }
    }

    /** La chiave del chunk che contiene questa posizione. */
    public String chunkKey() {
        return chunkKey(world, x >> 4, z >> 4);
    }

    /** La chiave di un chunk, uguale a quella di ogni posizione che vi sta dentro. */
    public static String chunkKey(UUID world, int chunkX, int chunkZ) {
        return world + ":" + chunkX + ":" + chunkZ;
    }

    /** La regione logica con cui la coda raggruppa i minion. */
    public String regionKey() {
        return world + ":r" + ((x >> 4) >> REGION_SHIFT) + ":" + ((z >> 4) >> REGION_SHIFT);
    }
}
