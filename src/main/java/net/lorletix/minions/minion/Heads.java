package net.lorletix.minions.minion;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Builds textured player heads: a {@code PLAYER_HEAD} whose profile carries the texture payload
 * in its {@code textures} property.
 */
public final class Heads {

    /** Any URL inside the decoded JSON — the only thing that makes it a texture payload. */
    private static final Pattern URL_IN_JSON = Pattern.compile("https?://[A-Za-z0-9./_-]+");

    private static final String TEXTURE_HOST = "https://textures.minecraft.net/texture/";

    /** Built once per texture. */
    private static final Map<String, ItemStack> CACHE = new ConcurrentHashMap<>();

    private Heads() {}

    /**
     * A head carrying {@code texture}, or {@code null} when the value holds nothing recognisable.
     */
    public static ItemStack skull(String texture) {
        if (texture == null || texture.isBlank()) return null;

        // The cache key is the untrimmed value, so values that differ only in surrounding spaces
        // are built and cached separately.
        ItemStack cached = CACHE.get(texture);
        // Callers receive a clone, so changing the returned stack never alters the cached one.
        if (cached != null) return cached.clone();

        String encoded = resolve(texture.trim());
        if (encoded == null) return null;

        try {
            ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) stack.getItemMeta();
            if (meta == null) return null;

            /* The id is derived from the texture itself, so the same texture always gets the
             * same profile id. */
            PlayerProfile profile = Bukkit.createProfile(
                    UUID.nameUUIDFromBytes(texture.getBytes(StandardCharsets.UTF_8)), null);
            profile.setProperty(new ProfileProperty("textures", encoded));
            meta.setPlayerProfile(profile);
            stack.setItemMeta(meta);

            // The cache holds at most 256 textures; once it is full, heads are still built but no
            // longer cached.
            if (CACHE.size() < 256) CACHE.put(texture, stack);
            return stack.clone();
        } catch (Exception incompatibleServer) {
            return null;
        }
    }

    /** Drops the cache. */
    public static void clear() {
        CACHE.clear();
    }

    /**
     * Turns the given value into the base64 texture payload. Accepts the payload itself, the URL
     * of the skin, or its hexadecimal id.
     */
    private static String resolve(String value) {
        try {
            if (value.startsWith("http://") || value.startsWith("https://")) {
                return wrap(value);
            }
            /* A hexadecimal id is appended to the texture host. */
            if (value.matches("[a-f0-9]{32,128}")) {
                return wrap(TEXTURE_HOST + value);
            }
            /* Everything else must be a payload already: accepted only if it decodes to
             * something containing a URL. */
            String decoded = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            // A valid payload is returned exactly as given, not re-encoded.
            return URL_IN_JSON.matcher(decoded).find() ? value : null;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Wraps a skin URL into the texture JSON and encodes it as base64. */
    private static String wrap(String url) {
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
